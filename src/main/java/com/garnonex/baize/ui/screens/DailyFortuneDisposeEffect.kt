package com.garnonex.baize.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

private class DailyFortuneDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val manualRequest: MutableState<Job?>
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition. A manual request still running is cancelled, and
     * the observer receives no further lifecycle events.
     */
    override fun dispose() {
        manualRequest.value?.cancel()
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
