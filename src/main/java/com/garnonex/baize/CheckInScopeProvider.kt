/*
 * Each call captures a fresh membership request scope from the API, so callers can defer the
 * capture.
 */
package com.garnonex.baize

import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.MembershipRequestScope

internal class CheckInScopeProvider(private val api: BaizeApi) :
    () -> MembershipRequestScope {
    override fun invoke(): MembershipRequestScope = api.captureMembershipScope()
}
