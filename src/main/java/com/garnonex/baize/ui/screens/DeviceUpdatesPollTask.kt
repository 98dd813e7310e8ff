/*
 * Wraps pollFirmwareUpgrade in a private suspend function that takes the operation id, target and
 * request generation first, and the view model and state holders after.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.OtaInfo

/**
 * Every argument is forwarded unchanged and nothing else is done, so all polling behavior comes
 * from pollFirmwareUpgrade.
 */
private suspend fun pollFirmwareUpgradeTask(
    operationId: String,
    target: String,
    requestGeneration: Int,
    viewModel: BaizeViewModel,
    id: String,
    otaGeneration: MutableIntState,
    ota: MutableState<OtaInfo?>,
    firmwareVerificationPending: MutableState<Boolean>,
    approvedFirmwareTarget: MutableState<String?>,
    approvedFirmwareOperationId: MutableState<String?>,
    firmwareStatus: MutableState<String?>
) {
    // Argument order differs from this function's own: operationId, target and requestGeneration
    // go last here. Any reordering of either signature must be matched.
    pollFirmwareUpgrade(
        viewModel,
        id,
        otaGeneration,
        ota,
        firmwareVerificationPending,
        approvedFirmwareTarget,
        approvedFirmwareOperationId,
        firmwareStatus,
        operationId,
        target,
        requestGeneration
    )
}
