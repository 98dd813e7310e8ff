/*
 * Passes a chosen discovered device, with the provisioning prerequisites, session, debug
 * environment, view model and several Compose state holders, on to connectSelected as a suspending
 * call, and adds no logic of its own.
 */
package com.garnonex.baize.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BlufiDiscoveredDevice
import com.garnonex.baize.data.BlufiProvisioningSession
import com.garnonex.baize.data.ProvisioningPrerequisites
import com.garnonex.baize.ui.ProvisioningGuideDebugEnvironment

/**
 * Suspends until connectSelected returns. Nothing here catches exceptions, so any that it throws
 * reach the caller unchanged.
 */
internal suspend fun connectSelectedDevice(
    device: BlufiDiscoveredDevice,
    prerequisites: ProvisioningPrerequisites,
    session: BlufiProvisioningSession,
    connectionAlive: MutableState<Boolean>,
    environment: ProvisioningGuideDebugEnvironment,
    context: Context,
    wifiConfirmed: MutableState<Boolean>,
    localError: MutableState<String?>,
    ownershipChecked: MutableState<Boolean>,
    networkDeviceId: String,
    resolvingBinding: MutableState<Boolean>,
    viewModel: BaizeViewModel
) {
    // Arguments are passed by name, so device binds correctly even though it is last. The state
    // holders are passed as objects, not their current values.
    connectSelected(
        prerequisites = prerequisites,
        session = session,
        connectionAlive = connectionAlive,
        environment = environment,
        context = context,
        wifiConfirmed = wifiConfirmed,
        localError = localError,
        ownershipChecked = ownershipChecked,
        networkDeviceId = networkDeviceId,
        resolvingBinding = resolvingBinding,
        viewModel = viewModel,
        device = device
    )
}
