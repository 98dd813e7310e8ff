/*
 * Polls a billing sync by id, then the membership's sync state, over at most twelve backoff
 * attempts. It throws CancellationException whenever the current-account check fails, and returns
 * Completed, Failed or Pending.
 */
package com.garnonex.baize.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

suspend fun awaitMembershipSync(
    initialSyncId: String?,
    isCurrentAccount: () -> Boolean,
    fetchSync: suspend (String) -> BillingSyncResult,
    fetchMembership: suspend () -> MembershipResponse,
    wait: suspend (Long) -> Unit = { delay(it) },
): MembershipSyncPollingResult {
    // Back off 2s, 4s, then 8s for the remaining attempts.
    val delays = listOf(2_000L, 4_000L) + List(10) { 8_000L }
    // Cleared once the sync reports completed, so later attempts skip straight to the membership
    // fetch.
    var syncId = initialSyncId
    for (delayMillis in delays) {
        ensureCurrentAccount(isCurrentAccount)
        wait(delayMillis)
        // Rechecked after each suspension, since the account may change during any await.
        ensureCurrentAccount(isCurrentAccount)
        val pendingSyncId = syncId
        if (pendingSyncId != null) {
            val status = fetchSync(pendingSyncId).status
            ensureCurrentAccount(isCurrentAccount)
            // Any other status skips the membership fetch and waits for the next attempt.
            when (status) {
                "failed" -> return MembershipSyncPollingResult.Failed
                "completed" -> syncId = null
                else -> continue
            }
        }
        val membership = fetchMembership()
        ensureCurrentAccount(isCurrentAccount)
        // A null sync state counts as completed.
        when (membership.membership.sync?.state) {
            "pending" -> continue
            "degraded" -> return MembershipSyncPollingResult.Failed
            else -> return MembershipSyncPollingResult.Completed
        }
    }
    return MembershipSyncPollingResult.Pending(syncId)
}

private fun ensureCurrentAccount(isCurrentAccount: () -> Boolean) {
    if (!isCurrentAccount()) throw CancellationException("账号已切换")
}
