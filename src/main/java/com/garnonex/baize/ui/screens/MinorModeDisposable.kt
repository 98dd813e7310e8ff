/*
 * Disposal result for a lifecycle-observing effect: it detaches the observer from the lifecycle
 * and blanks the pin and confirmation holders.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class MinorModeDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val pin: MutableState<String>,
    private val confirmation: MutableState<String>
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing both holders here means digits typed before disposal do not carry over.
        lifecycle.removeObserver(observer)
        writePin(pin, "")
        writeConfirmation(confirmation, "")
    }
}
