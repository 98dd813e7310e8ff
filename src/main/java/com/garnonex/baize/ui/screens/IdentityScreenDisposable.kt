/*
 * Acts as the cleanup result of a DisposableEffect. When the effect leaves composition, it
 * unregisters the lifecycle observer and resets the name, ID and consent states. A later return to
 * the screen then starts with empty fields and consent unchecked.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class IdentityScreenDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val nameState: MutableState<String>,
    private val idState: MutableState<String>,
    private val consentState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first, so it gets no more lifecycle events once the effect is
        // disposed.
        lifecycle.removeObserver(observer)
        // Clear the entered form data when the screen leaves composition.
        nameState.value = ""
        idState.value = ""
        consentState.value = false
    }
}
