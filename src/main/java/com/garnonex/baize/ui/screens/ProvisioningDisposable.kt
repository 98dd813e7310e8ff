/*
 * Compose disposable that, on leaving composition, marks the connection as no longer alive, clears
 * the stored Wi-Fi password, then releases the provisioning session.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.garnonex.baize.data.BlufiProvisioningSession

internal class ProvisioningDisposable(
    val session: BlufiProvisioningSession,
    val connectionAlive: MutableState<Boolean>,
    val wifiPassword: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        connectionAlive.value = false
        wifiPassword.value = ""
        session.release()
    }
}
