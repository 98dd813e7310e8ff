/*
 * Runs the ownership check for a device over a provisioning session, with no binding step after
 * it. Every argument goes straight through to checkOwnership, which receives the shared Compose
 * states as well as the session, context and view model.
 */
package com.garnonex.baize.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BlufiProvisioningSession
import com.garnonex.baize.ui.ProvisioningGuideDebugEnvironment

internal suspend fun checkOwnershipOnly(
    session: BlufiProvisioningSession,
    networkDeviceId: String,
    connectionAlive: MutableState<Boolean>,
    localError: MutableState<String?>,
    ownershipChecked: MutableState<Boolean>,
    resolvingBinding: MutableState<Boolean>,
    guideEnvironment: ProvisioningGuideDebugEnvironment,
    context: Context,
    wifiConfirmed: MutableState<Boolean>,
    viewModel: BaizeViewModel,
) {
    // The Boolean result of checkOwnership is dropped and this function returns Unit, so callers
    // can see the outcome only through the state objects they passed in.
    checkOwnership(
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
}
