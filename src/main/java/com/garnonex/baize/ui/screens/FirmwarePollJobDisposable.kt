/*
 * Lets a DisposableEffect cancel the firmware polling job when it leaves, using whatever job
 * readFirmwarePollJob returns from the shared state; a null result cancels nothing.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class FirmwarePollJobDisposable(
    private val firmwarePollJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        readFirmwarePollJob(firmwarePollJob)?.cancel()
    }
}
