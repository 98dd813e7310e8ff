/*
 * Submits an OTA upgrade for one device and turns the reply into UI state. A reply is used only if
 * its load generation is still current. The target version and operation ID are pinned only when
 * the returned operation matches the request. The code then either polls for completion or records
 * a pending-verification status. Once otaLoadGeneration moves past operationGeneration, the
 * message, status and loading writes after the request are all skipped.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.OtaInfo
import com.garnonex.baize.ui.renderDeviceMessage
import java.util.concurrent.CancellationException

internal suspend fun runDeviceOtaUpgrade(
    viewModel: BaizeViewModel,
    deviceId: String,
    operationGeneration: Int,
    petName: String,
    targetFirmwareVersion: String,
    otaLoadGeneration: MutableIntState,
    message: MutableState<String>,
    otaInfo: MutableState<OtaInfo?>,
    activeFirmwareOperationId: MutableState<String?>,
    activeFirmwareOperationTarget: MutableState<String?>,
    firmwareVerificationPending: MutableState<Boolean>,
    firmwareUpgradeStatus: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
try {
    try {
        val response = viewModel.api.upgradeOta(deviceId)
        // A newer load has bumped the generation, so this reply is stale; the early return still
        // runs the finally block, which then also leaves loading alone because the generations
        // differ.
        if (operationGeneration != readOtaGeneration(otaLoadGeneration)) return
        setMessage(message, renderDeviceMessage(response.message, petName))
        response.ota?.let { setOta(otaInfo, it) }
        // The top-level operation wins; the one nested in the ota payload is only a fallback.
        val operation = response.operation ?: response.ota?.firmwareOperation
        val operationId = operation?.normalizedOperationId
            ?.takeIf { it.isNotBlank() }
        // 只有本次目标与 operation 身份都匹配，才允许固定目标和操作 ID。
        val responseMatchesRequest = targetFirmwareVersion.isNotBlank() &&
            isFirmwareOperationMatch(
                operation = operation,
                expectedOperationId = operationId,
                targetVersion = targetFirmwareVersion
            )
        if (responseMatchesRequest) {
            // 只有本次请求确认目标后，才把目标和操作 ID 作为同一次核对输入固定下来。
            setApprovedFirmwareOperationId(activeFirmwareOperationId, operationId)
            setApprovedFirmwareTarget(activeFirmwareOperationTarget, targetFirmwareVersion)
        } else {
            setApprovedFirmwareOperationId(activeFirmwareOperationId, null)
            setApprovedFirmwareTarget(activeFirmwareOperationTarget, null)
        }
        // Polling starts only when the device accepted the request, is online and the operation
        // matched this target.
        if (response.requested && response.deviceOnline && responseMatchesRequest) {
            pollFirmwareUpgrade(
                viewModel = viewModel,
                deviceId = deviceId,
                generation = otaLoadGeneration,
                otaInfo = otaInfo,
                verificationPending = firmwareVerificationPending,
                approvedTarget = activeFirmwareOperationTarget,
                activeOperationId = activeFirmwareOperationId,
                status = firmwareUpgradeStatus,
                operationId = operationId!!,
                targetVersion = targetFirmwareVersion,
                operationGeneration = operationGeneration
            )
        } else if (response.requested) {
            // Requested but not pollable. The message is chosen by cause: no operation returned,
            // an operation that does not match, or else a matched operation on an offline device.
            setFirmwareVerificationPending(firmwareVerificationPending, true)
            setFirmwareStatus(
                firmwareUpgradeStatus,
                when {
                    operation == null ->
                        "升级已发起，但未返回可验证的操作信息，请重新查询升级状态"
                    !responseMatchesRequest ->
                        "升级已发起，但返回的操作信息与本次目标不匹配，请重新查询升级状态"
                    else -> "升级已发起，设备恢复在线后请重新查询升级状态"
                }
            )
        } else {
            // Nothing was requested, so the pair is cleared even if the match step just pinned it,
            // leaving nothing to verify against.
            setApprovedFirmwareTarget(activeFirmwareOperationTarget, null)
            setApprovedFirmwareOperationId(activeFirmwareOperationId, null)
            setFirmwareStatus(firmwareUpgradeStatus, "暂未发起升级，请保持设备在线")
        }
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed upgrade.
        throw error
    } catch (error: Exception) {
        // Failures from a superseded load are dropped without touching UI state.
        if (operationGeneration == readOtaGeneration(otaLoadGeneration)) {
            setMessage(
                message,
                renderDeviceMessage(error.message, petName)
            )
            // 提交请求失败时无法确认服务端是否已接受任务，标记为待核对并提示重新查询。
            setFirmwareVerificationPending(firmwareVerificationPending, true)
            setFirmwareStatus(
                firmwareUpgradeStatus,
                "升级请求结果未确认，请重新查询升级状态"
            )
        }
    }
} finally {
    // Only the current generation clears loading, so a stale request cannot switch off the flag a
    // newer request set.
    if (operationGeneration == readOtaGeneration(otaLoadGeneration)) {
        setLoading(loading, false)
    }
}
}
