/*
 * Reads the current membership scope from the API in a plain, non-suspending call.
 */
package com.garnonex.baize

import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.MembershipRequestScope

internal class CaptureMembershipScopeCall(private val api: BaizeApi) {
    operator fun invoke(): MembershipRequestScope = api.captureMembershipScope()
}
