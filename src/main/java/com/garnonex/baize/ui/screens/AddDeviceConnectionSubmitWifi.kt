/*
 * Runs the WiFi submission step of device setup as a chain of gates: the ownership check, then
 * connection readiness, then the session's submit, and binding resolution only on success. Each
 * gate that fails returns early, and a readiness failure also puts prerequisites.guidance into
 * localError. Results flow back through the passed MutableState holders rather than through a
 * return value.
 */
package com.garnonex.baize.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BlufiProvisioningSession
import com.garnonex.baize.data.BlufiProvisioningSnapshot
import com.garnonex.baize.data.BlufiProvisioningState
import com.garnonex.baize.data.ProvisioningBindingStatus
import com.garnonex.baize.data.ProvisioningPrerequisites
import com.garnonex.baize.ui.ProvisioningGuideDebugEnvironment

@Suppress("CyclomaticComplexMethod")
internal suspend fun addDeviceConnectionSubmitWifi(
    prerequisites: ProvisioningPrerequisites,
    session: BlufiProvisioningSession,
    snapshot: BlufiProvisioningSnapshot,
    networkOnly: Boolean,
    networkDeviceId: String,
    connectionAlive: MutableState<Boolean>,
    localError: MutableState<String?>,
    ownershipChecked: MutableState<Boolean>,
    resolvingBinding: MutableState<Boolean>,
    guideEnvironment: ProvisioningGuideDebugEnvironment,
    context: Context,
    wifiConfirmed: MutableState<Boolean>,
    viewModel: BaizeViewModel,
    wifiPassword: MutableState<String>,
    finish: () -> Unit,
    serviceConnected: MutableState<Boolean>,
    serviceMessage: MutableState<String?>,
    bindingStatus: MutableState<ProvisioningBindingStatus?>,
) {
    // When checkOwnership returns false the step ends, and no message is set here.
    if (
        !checkOwnership(
            session = session,
            networkDeviceId = networkDeviceId,
            connectionAlive = connectionAlive,
            localError = localError,
            ownershipChecked = ownershipChecked,
            resolvingBinding = resolvingBinding,
            guideEnvironment = guideEnvironment,
            context = context,
            wifiConfirmed = wifiConfirmed,
            viewModel = viewModel,
        )
    ) {
        return
    }
    // When this returns false, submitWifi is never called and the user sees prerequisites.guidance
    // in localError instead.
    if (!currentConnectionReady(connectionAlive, guideEnvironment, context, wifiConfirmed)) {
        localError.value = prerequisites.guidance
        return
    }
    // Readiness is passed as a lambda so the session can check it again during submission.
    // bindAccount is false for network-only setup.
    session.submitWifi(
        ssid = snapshot.selectedSsid,
        password = wifiPassword.value,
        bindAccount = !networkOnly,
        preflightCheck = { currentConnectionReady(connectionAlive, guideEnvironment, context, wifiConfirmed) },
    )
    // Success is read from the session's live snapshot after submitWifi returns, not from the
    // snapshot parameter, which is used only for the selected SSID.
    if (session.snapshot.value.state == BlufiProvisioningState.SUCCESS) {
        // The password is cleared only on success, so it stays filled in for a retry after any
        // other outcome.
        wifiPassword.value = ""
        resolveBindingStatus(
            networkOnly = networkOnly,
            session = session,
            finish = finish,
            connectionAlive = connectionAlive,
            resolvingBinding = resolvingBinding,
            serviceConnected = serviceConnected,
            serviceMessage = serviceMessage,
            localError = localError,
            networkDeviceId = networkDeviceId,
            viewModel = viewModel,
            bindingStatus = bindingStatus,
        )
    }
}
