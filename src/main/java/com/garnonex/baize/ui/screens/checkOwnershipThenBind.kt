/*
 * Checks device ownership over the provisioning session and binds automatically only if that check
 * returns true. Both steps get the same session, connectionAlive flag, resolvingBinding flag,
 * localError state and view model, so any state the check writes is already in place when binding
 * starts.
 */
package com.garnonex.baize.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BlufiProvisioningSession
import com.garnonex.baize.data.ProvisioningBindingStatus
import com.garnonex.baize.ui.ProvisioningGuideDebugEnvironment

internal suspend fun checkOwnershipThenBind(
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
    finish: () -> Unit,
    bindingStatus: MutableState<ProvisioningBindingStatus?>,
) {
    // The ownership check must finish first, because its Boolean result decides whether binding
    // runs at all.
    if (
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
    ) {
        // Reached only when checkOwnership returned true; finish and bindingStatus are used only
        // here, since the ownership step does not take them.
        automaticallyBind(
            session = session,
            connectionAlive = connectionAlive,
            resolvingBinding = resolvingBinding,
            localError = localError,
            viewModel = viewModel,
            finish = finish,
            bindingStatus = bindingStatus,
        )
    }
}
