package com.garnonex.baize.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

import com.garnonex.baize.AppState
import com.garnonex.baize.BaizeViewModel

import kotlinx.coroutines.delay

private class UpdateNoticeLoop(
    private val state: State<AppState>,
    private val viewModel: BaizeViewModel,
) {
    // Refreshes the update notice of every device once a minute, forever.
    suspend fun run() {
        while (true) {
            // The device list is reread on every pass, so devices added or removed between passes
            // are picked up without restarting the loop.
            state.value.devices.forEach { device ->
                viewModel.refreshUpdateNotice(device.id)
            }
            // The loop ends only when the calling coroutine is cancelled, because delay is where
            // cancellation takes effect.
            delay(60_000L)
        }
    }
}

/** The main app's work while resumed: the update notices of the devices in this state. */
internal suspend fun verifiedBaizeAppResumedWork(state: AppState, viewModel: BaizeViewModel) =
    UpdateNoticeLoop(mutableStateOf(state), viewModel).run()
