/*
 * Passes all eleven arguments unchanged to resolveBindingStatus and returns that call's result.
 * The finish callback and the MutableState holders are the caller's own objects, so any call to
 * finish or any write to those states happens directly on what the caller holds.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BlufiProvisioningSession
import com.garnonex.baize.data.ProvisioningBindingStatus

/**
 * Being suspend, it needs a coroutine caller. Its body matches resolveBindingEffectSecond and
 * resolveBindingEffectThird argument for argument, so any change to one of them leaves the three
 * behaving differently.
 */
internal suspend fun resolveBindingEffectFirst(
    networkOnly: Boolean,
    session: BlufiProvisioningSession?,
    finish: () -> Unit,
    connectionAlive: MutableState<Boolean>,
    resolvingBinding: MutableState<Boolean>,
    serviceConnected: MutableState<Boolean>,
    serviceMessage: MutableState<String?>,
    localError: MutableState<String?>,
    networkDeviceId: String,
    viewModel: BaizeViewModel,
    bindingStatus: MutableState<ProvisioningBindingStatus?>,
) = resolveBindingStatus(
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
