/*
 * Sends a hardware settings change that is still pending when a Compose effect is disposed,
 * provided the same account and membership scope are still active.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.MembershipRequestScope

import kotlinx.coroutines.Job

class HardwareSyncDisposable(
    private val hardwareDebounceJob: MutableState<Job?>,
    private val pendingHardwareSnapshot: MutableState<Pair<Int, Int>?>,
    private val viewModel: BaizeViewModel,
    private val accountId: String,
    private val hardwareAccountScope: MembershipRequestScope,
    private val id: String
) : DisposableEffectResult {
    /**
     * Cancels the job first. Then, if a snapshot remains and ownership still matches, it hands the
     * snapshot to queueHardwareSettingsUpdate.
     */
    override fun dispose() {
        hardwareDebounceJob.value?.cancel()
        pendingHardwareSnapshot.value?.let { pending ->
            val stateUser = viewModel.state.value.user
            // Both checks must hold. A null user gives a null id, which never equals accountId, so
            // the pending change is dropped; a changed membership scope drops it too.
            val scopeStillOwned = stateUser?.id == accountId && viewModel.api.captureMembershipScope() == hardwareAccountScope
            val owned = pending.takeIf { scopeStillOwned }
            // The pair's first element is sent as volume and its second as brightness.
            owned?.let { (volume, brightness) -> viewModel.queueHardwareSettingsUpdate(id, volume, brightness) }
        }
    }
}
