/*
 * Loads or refreshes one account's membership, then follows any pending sync to an end, writing
 * loading, progress, error and pending-sync values into the caller's Compose states. Each state
 * write first checks that the signed-in account and the API's membership scope still match the
 * ones captured at the start, so results that arrive after a switch are dropped. Cancellation is
 * rethrown, session-ending errors log out, and other errors become a message. Once the work ends,
 * the function suspends until its caller cancels it.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.Membership
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.MembershipSyncPollingResult
import com.garnonex.baize.data.awaitMembershipSync
import com.garnonex.baize.data.invalidatesSession
import com.garnonex.baize.data.membershipErrorMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun syncMembershipOverview(
    viewModel: BaizeViewModel,
    membership: Membership?,
    loading: MutableState<Boolean>,
    refreshRequested: MutableState<Boolean>,
    syncing: MutableState<Boolean>,
    error: MutableState<String?>,
    pendingSyncId: MutableState<String?>,
    syncPending: MutableState<Boolean>,
    accountId: String
) {
    // Captured before any request, so later checks can tell whether the scope changed while a call
    // was suspended.
    val scope = viewModel.api.captureMembershipScope()
    loading.value = true
    syncing.value = refreshRequested.value
    error.value = null
    try {
        // Any sign of a sync in flight turns a requested refresh into a plain load, e.g.
        // refreshRequested true with a saved pendingSyncId calls loadMembership, not
        // refreshMembership.
        val pollOnly = pendingSyncId.value != null || syncPending.value || membership?.sync?.state == "pending"
        val response = if (refreshRequested.value && !pollOnly) viewModel.refreshMembership() else viewModel.loadMembership()
        // Stops here if cancelled during the request, before any state is written.
        currentCoroutineContext().ensureActive()
        if (isStillCurrent(viewModel, accountId, scope)) {
            syncPending.value = response.status == "pending" || response.membership.sync?.state == "pending"
            // A null syncId keeps the id saved earlier instead of clearing it.
            response.syncId?.let { pendingSyncId.value = it }
            if (syncPending.value || pendingSyncId.value != null) {
                val result = awaitMembershipSync(
                    initialSyncId = pendingSyncId.value,
                    isCurrentAccount = { isStillCurrent(viewModel, accountId, scope) },
                    fetchSync = { id -> viewModel.api.membershipSync(id, scope).also { status -> viewModel.updateMembershipSyncProgress(status, scope) } },
                    fetchMembership = { viewModel.loadMembership() }
                )
                when (result) {
                    MembershipSyncPollingResult.Completed -> {
                        syncPending.value = false
                        pendingSyncId.value = null
                    }

                    MembershipSyncPollingResult.Failed -> {
                        viewModel.loadMembership()
                        // Throwing here skips the error message; the exception reaches the first
                        // catch below and is rethrown.
                        if (!isStillCurrent(viewModel, accountId, scope)) throw CancellationException("账号已切换")
                        error.value = "暂时无法完成权益同步，请稍后重试。原有有效权益不受此错误影响。"
                        syncPending.value = false
                        pendingSyncId.value = null
                    }

                    is MembershipSyncPollingResult.Pending -> {
                        syncPending.value = true
                        pendingSyncId.value = result.syncId
                    }
                }
            } else {
                pendingSyncId.value = null
            }
        }
    } catch (err: CancellationException) {
        // Rethrown so that coroutine cancellation is never shown as a membership error.
        throw err
    } catch (err: Exception) {
        if (isStillCurrent(viewModel, accountId, scope)) {
            if (err.invalidatesSession()) viewModel.logout("登录状态已失效，请重新登录")
            else error.value = err.membershipErrorMessage()
        }
    } finally {
        // A stale run leaves these flags alone, so it cannot clear loading that a newer run for
        // another account has set.
        if (isStillCurrent(viewModel, accountId, scope)) {
            loading.value = false
            syncing.value = false
            refreshRequested.value = false
        }
    }
    // Keep running until the caller cancels.
    awaitCancellation()
}

/**
 * False when no user is signed in, when the user id differs, or when the API's current scope no
 * longer equals the captured one.
 */
private fun isStillCurrent(viewModel: BaizeViewModel, accountId: String, scope: MembershipRequestScope): Boolean {
    return viewModel.state.value.user?.id == accountId && viewModel.api.captureMembershipScope() == scope
}
