/*
 * Passes every argument unchanged, by the same names, to checkService and returns whatever that
 * call returns. The MutableState holders are handed over as the same objects, so whatever
 * checkService writes to them is what the caller then reads.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BlufiProvisioningSession

/**
 * Because it is suspend, it can only run inside a coroutine or another suspend function, and it
 * suspends for as long as checkService does.
 */
internal suspend fun checkServiceEffect(
    session: BlufiProvisioningSession?,
    connectionAlive: MutableState<Boolean>,
    resolvingBinding: MutableState<Boolean>,
    serviceConnected: MutableState<Boolean>,
    serviceMessage: MutableState<String?>,
    localError: MutableState<String?>,
    networkDeviceId: String,
    viewModel: BaizeViewModel,
) = checkService(
    session = session,
    connectionAlive = connectionAlive,
    resolvingBinding = resolvingBinding,
    serviceConnected = serviceConnected,
    serviceMessage = serviceMessage,
    localError = localError,
    networkDeviceId = networkDeviceId,
    viewModel = viewModel,
)
