/*
 * Applies a membership from checkout to the signed-in user, but only while the same user id and
 * membership scope are still active.
 */
package com.garnonex.baize

import com.garnonex.baize.data.Membership
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.MembershipResponse
import com.garnonex.baize.data.withExpiredMembership

import java.time.Instant
import java.util.concurrent.CancellationException

internal class CheckoutMembershipSync(
    private val model: BaizeViewModel
) : suspend (String, MembershipRequestScope, Membership) -> Unit {
    override suspend fun invoke(
        userId: String,
        scope: MembershipRequestScope,
        membership: Membership
    ) {
        // A mismatch throws CancellationException, so callers that rethrow cancellation stop
        // instead of writing to another account.
        if (model.state.value.user?.id != userId || model.api.captureMembershipScope() != scope) {
            throw CancellationException("账号已切换")
        }
        val value = membership.withExpiredMembership(Instant.now())
        // updateMembership runs only when the value from withExpiredMembership at the current
        // instant differs from the stored membership, and it receives the raw membership.
        if (value != model.state.value.user?.membership) {
            model.updateMembership(userId, scope, true) {
                MembershipResponse(membership)
            }
        }
    }
}
