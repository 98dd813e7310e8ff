/*
 * File-private provider whose every call captures the current membership request scope from the
 * API.
 */
package com.garnonex.baize

import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.MembershipRequestScope

private class CheckoutScopeProvider(
    private val api: BaizeApi
) : () -> MembershipRequestScope {
    override fun invoke(): MembershipRequestScope = api.captureMembershipScope()
}
