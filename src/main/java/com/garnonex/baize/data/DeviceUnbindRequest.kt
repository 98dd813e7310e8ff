/*
 * Runs one device unbind for the captured user and scope, and calls the start, success or failure
 * callbacks only while both are still current.
 */
package com.garnonex.baize.data

import java.util.concurrent.CancellationException

internal data class DeviceUnbindRequest(
    val deviceId: String,
    val userId: String,
    val scope: MembershipRequestScope
) {
    suspend fun execute(
        currentUserId: () -> String?,
        currentScope: () -> MembershipRequestScope,
        unbind: suspend (String, MembershipRequestScope) -> Unit,
        onStarted: () -> Unit,
        onSuccess: () -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        fun isCurrent(): Boolean =
            userId == currentUserId() && scope == currentScope()

        if (!isCurrent()) return
        onStarted()
        val failure = try {
            unbind(deviceId, scope)
            null
        } catch (e: CancellationException) {
            // Cancellation propagates instead of reaching onFailure.
            throw e
        } catch (e: Exception) {
            e
        }
        // Rechecked after the suspending call, so a stale result gets no callback at all.
        if (!isCurrent()) return
        if (failure == null) onSuccess() else onFailure(failure)
    }
}
