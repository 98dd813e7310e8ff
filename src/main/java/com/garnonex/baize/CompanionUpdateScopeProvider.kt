/*
 * Private to this file; each invocation captures the API's current membership request scope.
 */
package com.garnonex.baize

import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.MembershipRequestScope

private class CompanionUpdateScopeProvider(
    private val api: BaizeApi
) : () -> MembershipRequestScope {
    override fun invoke(): MembershipRequestScope = api.captureMembershipScope()
}
