/*
 * Shows one device's firmware and eye-asset updates and runs a firmware upgrade through Compose
 * state held by DeviceUpdatesScreen. A load effect reads the device and then its OTA info, and it
 * runs again whenever deviceLoadAttempt is bumped. The upgrade button launches runDeviceOtaUpgrade
 * in the screen's scope and keeps its Job in firmwarePollJob. pollFirmwareUpgrade reads the OTA
 * info at a fixed interval until firmwarePollDecision ends it, then writes the outcome into the
 * shared states. Every load and every upgrade start increments otaLoadGeneration, and each worker
 * drops its results once the counter has moved past the value it captured, so only the newest one
 * writes.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.OtaInfo
import com.garnonex.baize.data.invalidatesSession
import com.garnonex.baize.ui.BaizePrimaryAction
import com.garnonex.baize.ui.BaizeSecondaryAction
import com.garnonex.baize.ui.BaizeSectionLabel
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.renderDeviceMessage
import com.garnonex.baize.ui.resolvedPetName
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeUi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Time between two reads of the OTA info while a firmware upgrade runs. */
private const val FIRMWARE_POLL_INTERVAL_MS = 1_500L

/**
 * otaLoadGeneration counts load and upgrade starts. A worker compares the value it captured with
 * this read, and a mismatch means a newer one has begun.
 */
internal fun readOtaGeneration(generation: MutableIntState): Int = generation.intValue

internal fun readFirmwarePollJob(job: MutableState<Job?>): Job? = job.value

internal fun setMessage(message: MutableState<String>, value: String?) {
    // A null message becomes the empty string, which the screen treats as no message.
    message.value = value.orEmpty()
}

internal fun setOta(ota: MutableState<OtaInfo?>, value: OtaInfo) {
    ota.value = value
}

internal fun setApprovedFirmwareOperationId(operationId: MutableState<String?>, value: String?) {
    operationId.value = value
}

internal fun setApprovedFirmwareTarget(target: MutableState<String?>, value: String?) {
    target.value = value
}

internal fun setFirmwareVerificationPending(pending: MutableState<Boolean>, value: Boolean) {
    pending.value = value
}

internal fun setFirmwareStatus(status: MutableState<String?>, value: String?) {
    status.value = value
}

/**
 * Reads the OTA info until the upgrade operationId ends (firmwarePollDecision), while
 * operationGeneration is still the page's current one, and writes each reading and the outcome.
 */
internal suspend fun pollFirmwareUpgrade(
    viewModel: BaizeViewModel,
    deviceId: String,
    generation: MutableIntState,
    otaInfo: MutableState<OtaInfo?>,
    verificationPending: MutableState<Boolean>,
    approvedTarget: MutableState<String?>,
    activeOperationId: MutableState<String?>,
    status: MutableState<String?>,
    operationId: String,
    targetVersion: String,
    operationGeneration: Int,
) {
    // Any unconfirmed result from an earlier run is cleared as soon as this poll begins.
    setFirmwareVerificationPending(verificationPending, false)
    while (true) {
        // The wait comes before each read, so the first read happens 1.5 s after the call, and a
        // failed read also waits a full interval before the next try.
        delay(FIRMWARE_POLL_INTERVAL_MS)
        // A newer load or upgrade has started, so the loop stops without writing anything.
        if (operationGeneration != readOtaGeneration(generation)) return
        val info = try {
            viewModel.api.ota(deviceId)
        } catch (error: CancellationException) {
            // Cancellation must pass through, because the generic catch below would otherwise
            // swallow it and keep the loop alive.
            throw error
        } catch (error: Exception) {
            // A failed read is retried at the next interval.
            continue
        }
        // The generation is checked again because it can move while the request is in flight, and
        // a stale reading must not overwrite newer info.
        if (operationGeneration != readOtaGeneration(generation)) return
        setOta(otaInfo, info)
        val operation = info.firmwareOperation
        // The decision compares the reported operation and current version with the target version
        // and operationId this poll was started for.
        val decision = firmwarePollDecision(operation, info.currentVersion, targetVersion, operationId)
        // Only CONTINUE keeps polling; every other decision ends the loop.
        if (decision == FirmwarePollDecision.CONTINUE) continue
        // Clearing the approved operation and target lets the screen offer the upgrade button
        // again, because the button is shown only while no operation id is held.
        setApprovedFirmwareOperationId(activeOperationId, null)
        setApprovedFirmwareTarget(approvedTarget, null)
        when (decision) {
            FirmwarePollDecision.CONFIRMED -> setFirmwareStatus(status, "升级完成，当前版本 ${info.currentVersion}")
            FirmwarePollDecision.FAILED -> setFirmwareStatus(status, operation?.errorReason?.let { "升级失败：$it" } ?: "升级失败，请稍后重试")
            FirmwarePollDecision.NO_UPDATE -> setFirmwareStatus(status, "没有可应用的固件更新")
            else -> {
                // Any other ending decision counts as unconfirmed. Verification is marked pending,
                // and firmwareUnconfirmedMessage builds the text from the same inputs as the
                // decision.
                setFirmwareVerificationPending(verificationPending, true)
                setFirmwareStatus(status, firmwareUnconfirmedMessage(operation, info.currentVersion, targetVersion, operationId))
            }
        }
        // Every ending decision refreshes the device and requests a fresh update notice before
        // returning.
        viewModel.refreshDevice()
        viewModel.requestUpdateNotice(deviceId)
        return
    }
}

/**
 * Firmware and eye-asset updates of one device: versions and release note, the upgrade with its
 * progress, the eye-asset check and the way to the eye themes.
 */
@Composable
fun DeviceUpdatesScreen(
    viewModel: BaizeViewModel,
    deviceId: String,
    onBack: () -> Unit,
    onOpenEyeTheme: (String) -> Unit,
) {
    val appState = viewModel.state.collectAsState().value
    val accountId = appState.user?.id
    val scope = rememberCoroutineScope()
    // All page state is keyed on account and device, so switching either one starts a fresh page
    // in its loading state.
    val otaLoadGeneration = remember(accountId, deviceId) { mutableIntStateOf(0) }
    val otaInfo = remember(accountId, deviceId) { mutableStateOf<OtaInfo?>(null) }
    val otaLoading = remember(accountId, deviceId) { mutableStateOf(true) }
    val upgradeLoading = remember(accountId, deviceId) { mutableStateOf(false) }
    val message = remember(accountId, deviceId) { mutableStateOf("") }
    val activeOperationId = remember(accountId, deviceId) { mutableStateOf<String?>(null) }
    val activeTarget = remember(accountId, deviceId) { mutableStateOf<String?>(null) }
    val verificationPending = remember(accountId, deviceId) { mutableStateOf(false) }
    val firmwareStatus = remember(accountId, deviceId) { mutableStateOf<String?>(null) }
    // Holds the running upgrade job so that the disposable effect below can reach it.
    val firmwarePollJob = remember(accountId, deviceId) { mutableStateOf<Job?>(null) }
    // Bumping this counter reruns the load effect. Both the verification retry button and
    // DeviceUpdatesContent receive it.
    val deviceLoadAttempt = remember(accountId, deviceId) { mutableIntStateOf(0) }
    val loadedDevice = remember(accountId, deviceId) { mutableStateOf<BaizeDevice?>(null) }
    val deviceLoading = remember(accountId, deviceId) { mutableStateOf(true) }
    val deviceLoadError = remember(accountId, deviceId) { mutableStateOf<String?>(null) }
    val assetsChecking = remember(accountId, deviceId) { mutableStateOf(false) }
    val assetsMessage = remember(accountId, deviceId) { mutableStateOf<String?>(null) }
    // The app state's device list wins; the device fetched by this screen is used only when the
    // list lacks it.
    val effectiveDevice = appState.devices.firstOrNull { it.id == deviceId } ?: loadedDevice.value
    val petName = effectiveDevice?.resolvedPetName ?: "幼灵"

    // The returned FirmwarePollJobDisposable is this effect's dispose handle. It runs when the
    // account or device changes or when the page leaves composition.
    DisposableEffect(accountId, deviceId) { FirmwarePollJobDisposable(firmwarePollJob) }
    LaunchedEffect(accountId, deviceId, deviceLoadAttempt.intValue) {
        // Without a signed-in user or a device id nothing is read, and the spinner stays because
        // otaLoading starts as true.
        if (accountId == null || deviceId.isBlank()) return@LaunchedEffect
        // Taking a new generation also makes any running poller stale, so a manual re-query ends
        // an upgrade poll.
        val generation = ++otaLoadGeneration.intValue
        otaLoading.value = true
        deviceLoading.value = true
        deviceLoadError.value = null
        try {
            // The device is read before the OTA info. If the device read fails, the OTA read is
            // skipped and only the error path runs.
            loadedDevice.value = viewModel.api.device(deviceId)
            val info = viewModel.api.ota(deviceId)
            if (generation != readOtaGeneration(otaLoadGeneration)) return@LaunchedEffect
            setOta(otaInfo, info)
            viewModel.requestUpdateNotice(deviceId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A session-ending error logs the user out, and the page still gets its device error
            // text.
            if (e.invalidatesSession()) viewModel.logout("登录状态已失效，请重新登录")
            deviceLoadError.value = renderDeviceMessage(e.message, petName) ?: "暂时无法读取设备信息"
        } finally {
            // Only the current load may clear otaLoading, so a superseded load cannot end a newer
            // spinner. The device spinner is cleared on every outcome.
            if (generation == readOtaGeneration(otaLoadGeneration)) setLoading(otaLoading, false)
            deviceLoading.value = false
        }
    }

    DetailPage("设备更新", onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            BaizeSectionLabel("系统固件", otaInfo.value?.let { firmwareUpdateStatusLabel(firmwareUpdateAvailable(it), verificationPending.value) })
            val info = otaInfo.value
            // The spinner appears only before the first reading; during a reload the previous info
            // stays on screen.
            if (info == null && otaLoading.value) CircularProgressIndicator()
            info?.let { ota ->
                GlassPanel(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        DeviceInformationRow("当前版本", ota.currentVersion.ifBlank { "待同步" })
                        DeviceInformationRow("最新版本", ota.latestVersion.ifBlank { "待同步" })
                        if (firmwareUpdateAvailable(ota) && ota.releaseNote.isNotBlank()) {
                            Text(ota.releaseNote, color = secondaryMuted, fontSize = BaizeUi.supporting)
                        }
                    }
                }
                val operation = ota.firmwareOperation
                if (isFirmwareProgressVisible(operation, ota.currentVersion, activeOperationId.value, activeTarget.value, verificationPending.value)) {
                    UpdateProgressCard(operation!!, "${petName}正在升级", activeTarget.value, Modifier.testTag("firmware-progress"))
                }
                // The upgrade button is hidden while an approved operation is held. It is disabled
                // during any load or upgrade request.
                if (firmwareUpdateAvailable(ota) && activeOperationId.value == null) {
                    BaizePrimaryAction(
                        text = "升级到 ${ota.latestVersion}",
                        loading = upgradeLoading.value,
                        enabled = !upgradeLoading.value && !otaLoading.value,
                        modifier = Modifier.testTag("firmware-upgrade"),
                    ) {
                        // The upgrade takes its own generation, which supersedes any load or poll
                        // that is still running.
                        val generation = ++otaLoadGeneration.intValue
                        setLoading(upgradeLoading, true)
                        setFirmwareStatus(firmwareStatus, null)
                        firmwarePollJob.value = scope.launch {
                            runDeviceOtaUpgrade(
                                viewModel, deviceId, generation, petName, ota.latestVersion, otaLoadGeneration, message, otaInfo,
                                activeOperationId, activeTarget, verificationPending, firmwareStatus, upgradeLoading,
                            )
                        }
                    }
                }
                if (isFirmwareVerificationRetryEnabled(verificationPending.value, otaLoading.value, upgradeLoading.value)) {
                    BaizeSecondaryAction("重新查询升级状态") {
                        // Clearing the pending flag and bumping the attempt reruns the load
                        // effect, which reads the OTA info again.
                        setFirmwareVerificationPending(verificationPending, false)
                        deviceLoadAttempt.intValue += 1
                    }
                }
            }
            if (message.value.isNotEmpty()) {
                Text(message.value, color = secondaryDeepBlue, fontSize = BaizeUi.supporting, modifier = Modifier.testTag("firmware-message"))
            }
            firmwareStatus.value?.let {
                Text(it, color = secondaryMuted, fontSize = BaizeUi.supporting, modifier = Modifier.testTag("firmware-status"))
            }
            DeviceUpdatesContent(effectiveDevice, deviceLoadAttempt, petName, onOpenEyeTheme, deviceId, deviceLoading, deviceLoadError)
            if (effectiveDevice?.supportsEyeAssetsUpdate == true) {
                BaizeSecondaryAction(if (assetsChecking.value) "正在检查动画资源" else "检查动画资源更新", enabled = !assetsChecking.value) {
                    // The flag is set before launching so the button disables on this click. The
                    // finally block clears it on every outcome, including cancellation.
                    assetsChecking.value = true
                    scope.launch {
                        try {
                            // The asset check is not tied to the OTA generation, so a reload does
                            // not drop its result.
                            assetsMessage.value = viewModel.api.upgradeEyeAssets(deviceId).userMessage
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            assetsMessage.value = error.message ?: "动画资源检查失败，请稍后重试"
                        } finally {
                            assetsChecking.value = false
                        }
                    }
                }
                assetsMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.primary, fontSize = BaizeUi.supporting) }
            }
        }
    }
}

/** Whether the OTA info offers this device new firmware (the notice's own rule). */
private fun firmwareUpdateAvailable(ota: OtaInfo): Boolean =
    com.garnonex.baize.data.DeviceUpdateNotice.firmwareAvailable(ota, ota.deviceId)
