/*
 * Runs an account mutation only while its captured user and scope match the live ones, checking
 * before, after and on failure so stale outcomes become cancellation.
 */
package com.garnonex.baize.data

import java.util.concurrent.CancellationException

/** Captured identity/scope for one account mutation attempt; failures other than cancellation are still checked against the current gate. */
data class AccountOperation(val userId: String?, val scope: MembershipRequestScope) {
    /**
     * A null captured user never counts as current, even when the current user is also null.
     */
    fun isCurrent(currentUserId: String?, currentScope: MembershipRequestScope): Boolean =
        userId != null && userId == currentUserId && scope == currentScope

    suspend fun <T> execute(
        currentUserId: () -> String?,
        currentScope: () -> MembershipRequestScope,
        action: suspend (MembershipRequestScope) -> T,
    ): T {
        fun requireCurrent() {
            if (!isCurrent(currentUserId(), currentScope())) {
                throw CancellationException("Account session changed")
            }
        }
        requireCurrent()
        val value = try {
            action(scope)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A session change during a failed action replaces the error with cancellation.
            requireCurrent()
            throw error
        }
        requireCurrent()
        return value
    }
}
