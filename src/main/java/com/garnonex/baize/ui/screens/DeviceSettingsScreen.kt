/*
 * Holds a per-device settings hub and a page for names, volume and brightness. The settings page
 * loads the device settings once for each account, device and reload count, and fills its fields
 * through applySettings. Names are saved through the view model's queued names update. Slider
 * changes go through queueHardwareSync, which debounces them and always sends volume and
 * brightness together as one pair. The file-level confirmedHardware map keeps the last pair each
 * device confirmed, so changing one slider can fill in the other. HardwareSyncDisposable receives
 * the pending state so that a change still waiting can be sent when the page goes away.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.CompanionNamesUpdate
import com.garnonex.baize.data.DeviceSettings
import com.garnonex.baize.data.invalidatesSession
import com.garnonex.baize.ui.BaizePrimaryAction
import com.garnonex.baize.ui.BaizeSectionLabel
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.MenuRow
import com.garnonex.baize.ui.UpdateNoticeDot
import com.garnonex.baize.ui.renderDeviceMessage
import com.garnonex.baize.ui.resolvedPetName
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeUi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Wait after the last slider step before the values go to the device. */
private const val HARDWARE_SYNC_DEBOUNCE_MS = 400L

/** The volume and brightness each device last confirmed, the half a one-slider change keeps. */
private val confirmedHardware = mutableMapOf<String, Pair<Int, Int>>()

/** The settings hub of one device: its settings pages, updates and the developer page. */
@Composable
fun DeviceSettingsHubScreen(
    viewModel: BaizeViewModel,
    id: String,
    onOpenRoute: (String) -> Unit,
    onBack: () -> Unit,
) {
    val state = viewModel.state.collectAsState().value
    // Null until the device list holds this id. The header line is then empty.
    val device = state.devices.firstOrNull { it.id == id }
    val notice = state.updateNotices[id]
    // Asks for the update notice again when the user or device changes. Signed out, it does
    // nothing.
    LaunchedEffect(state.user?.id, id) { if (state.user != null) viewModel.requestUpdateNotice(id) }
    DetailPage("幼灵设置", onBack) {
        Text(device?.let { "${it.resolvedPetName} · ${it.identityLabel}" } ?: "", color = secondaryMuted, fontSize = BaizeUi.supporting)
        Spacer(Modifier.height(12.dp))
        GlassPanel(Modifier.fillMaxWidth()) {
            MenuRow(BaizeIconSymbol.Heart, "名字与称呼", "幼灵的名字，以及它怎么称呼你", Modifier.testTag("settings-names")) { onOpenRoute("preferences/$id") }
            MenuRow(BaizeIconSymbol.Settings, "声音与亮度", "扬声器音量和眼睛屏亮度", Modifier.testTag("settings-sound")) { onOpenRoute("sound/$id") }
            // The Box lets the update dot overlay the top-left of the updates row.
            androidx.compose.foundation.layout.Box {
                MenuRow(BaizeIconSymbol.Ota, "设备更新", "固件与动画资源", Modifier.testTag("settings-updates")) { onOpenRoute("updates/$id") }
                // False both when there is no notice for this device and when its any flag is
                // false.
                if (notice?.any == true) UpdateNoticeDot(Modifier.align(androidx.compose.ui.Alignment.TopStart))
            }
            MenuRow(BaizeIconSymbol.Device, "设备详情", "状态、版本与解绑", Modifier.testTag("settings-detail")) { onOpenRoute("device/$id") }
            MenuRow(BaizeIconSymbol.Developer, "开发者设置", "服务端地址与连接诊断", Modifier.testTag("settings-developer")) { onOpenRoute("developer/$id") }
        }
    }
}

/**
 * Companion names and hardware settings of one device. focusSocial puts the names first (the
 * preferences page); otherwise volume and brightness lead (the sound page).
 */
@Composable
fun DeviceSettingsScreen(
    viewModel: BaizeViewModel,
    deviceId: String,
    onBack: () -> Unit,
    focusSocial: Boolean,
) {
    val appState = viewModel.state.collectAsState().value
    val accountId = appState.user?.id
    // With no device, the pet name falls back to "幼灵" and online is false, which disables the
    // hardware controls.
    val device = appState.devices.firstOrNull { it.id == deviceId }
    val petName = device?.resolvedPetName ?: "幼灵"
    // Only the exact string "online" counts as online.
    val online = device?.resolvedOnlineStatus == "online"
    val scope = rememberCoroutineScope()
    // Every page state is keyed on account and device, so switching either discards edits, the
    // pending pair and the job holder.
    val speakerVolume = remember(accountId, deviceId) { mutableStateOf<Int?>(null) }
    val screenBrightness = remember(accountId, deviceId) { mutableStateOf<Int?>(null) }
    val nickname = remember(accountId, deviceId) { mutableStateOf("") }
    val callName = remember(accountId, deviceId) { mutableStateOf("") }
    // Holds the current debounce job, so a newer change can cancel it.
    val hardwareDebounceJob = remember(accountId, deviceId) { mutableStateOf<Job?>(null) }
    // The pair chosen but not yet sent. Null when nothing is waiting.
    val pendingHardwareSnapshot = remember(accountId, deviceId) { mutableStateOf<Pair<Int, Int>?>(null) }
    // Gates editing. Once true it stays true, even if a later reload fails.
    val settingsLoaded = remember(accountId, deviceId) { mutableStateOf(false) }
    val loading = remember(accountId, deviceId) { mutableStateOf(true) }
    val saving = remember(accountId, deviceId) { mutableStateOf(false) }
    val message = remember(accountId, deviceId) { mutableStateOf("") }
    val saveSucceeded = remember(accountId, deviceId) { mutableStateOf(false) }
    // A counter used only as an effect key. Incrementing it reruns the load.
    val reload = remember(accountId, deviceId) { mutableStateOf(0) }

    // Rerunning cancels the previous load, because LaunchedEffect restarts when its keys change.
    LaunchedEffect(accountId, deviceId, reload.value) {
        if (accountId == null || deviceId.isBlank()) return@LaunchedEffect
        loading.value = true
        try {
            val settings = viewModel.api.settings(deviceId)
            // If the signed-in user changed during the request, the result is dropped. The finally
            // block still clears loading.
            if (viewModel.state.value.user?.id != accountId) return@LaunchedEffect
            applySettings(settings, speakerVolume, screenBrightness, nickname, callName)
            settingsLoaded.value = true
            message.value = ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A session-ending error also logs the user out. The error message is shown either
            // way.
            if (e.invalidatesSession()) viewModel.logout("登录状态已失效，请重新登录")
            saveSucceeded.value = false
            // Falls back to a generic text when renderDeviceMessage returns null.
            message.value = renderDeviceMessage(e.message, petName) ?: "暂时无法读取设置"
        } finally {
            loading.value = false
        }
    }
    // A change still waiting for its debounce is sent when the page goes away.
    if (accountId != null) {
        // Captured once per account and device and handed to HardwareSyncDisposable along with the
        // pending job and pair.
        val hardwareAccountScope = remember(accountId, deviceId) { viewModel.api.captureMembershipScope() }
        // Its dispose action runs when the account or device changes or the page leaves
        // composition.
        DisposableEffect(accountId, deviceId) {
            HardwareSyncDisposable(hardwareDebounceJob, pendingHardwareSnapshot, viewModel, accountId, hardwareAccountScope, deviceId)
        }
    }

    val names: @Composable () -> Unit = {
        BaizeSectionLabel("名字与称呼", "${petName}的名字，以及它怎么称呼你")
        GlassPanel(Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = nickname.value,
                    onValueChange = { nickname.value = it },
                    label = { Text("${petName}的名字") },
                    singleLine = true,
                    enabled = settingsLoaded.value && !saving.value,
                    modifier = Modifier.fillMaxWidth().testTag("settings-nickname"),
                )
                OutlinedTextField(
                    value = callName.value,
                    onValueChange = { callName.value = it },
                    label = { Text("它怎么称呼你") },
                    singleLine = true,
                    enabled = settingsLoaded.value && !saving.value,
                    modifier = Modifier.fillMaxWidth().testTag("settings-call-name"),
                )
                // Saving needs loaded settings, no save already running, and a nickname that is
                // not blank.
                BaizePrimaryAction(
                    text = "保存",
                    loading = saving.value,
                    enabled = settingsLoaded.value && !saving.value && nickname.value.isNotBlank(),
                    modifier = Modifier.testTag("settings-save-names"),
                ) {
                    saving.value = true
                    scope.launch {
                        // Both names are trimmed. An empty call name is sent as null.
                        val update = CompanionNamesUpdate(nickname.value.trim(), callName.value.trim().ifEmpty { null })
                        val result = viewModel.queueCompanionNamesUpdate(deviceId, update).await()
                        // Cleared before the result is read, so the button returns whether the
                        // save worked or not.
                        saving.value = false
                        result.onSuccess {
                            // The returned settings overwrite all four fields, sliders included,
                            // and refresh confirmedHardware.
                            applySettings(it, speakerVolume, screenBrightness, nickname, callName)
                            saveSucceeded.value = true
                            message.value = "已保存"
                        }.onFailure {
                            saveSucceeded.value = false
                            message.value = renderDeviceMessage(it.message, petName) ?: "保存失败，请重试"
                        }
                    }
                }
            }
        }
    }
    val hardware: @Composable () -> Unit = {
        BaizeSectionLabel("声音与亮度", if (online) "调整后会同步到${petName}" else "${petName}离线时无法调整")
        GlassPanel(Modifier.fillMaxWidth()) {
            // The hardware section shares the same mutable states, so slider saves and name saves
            // show through the same saving flag and message.
            DeviceSettingsContent(
                online, speakerVolume, screenBrightness, hardwareDebounceJob, pendingHardwareSnapshot, viewModel,
                deviceId, petName, scope, settingsLoaded, loading, saving, message, saveSucceeded,
            )
        }
    }
    DetailPage(if (focusSocial) "名字与称呼" else "声音与亮度", onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The spinner shows only before the first successful load. Later reloads keep the
            // content visible.
            if (loading.value && !settingsLoaded.value) CircularProgressIndicator()
            // Both pages show the same two sections; focusSocial only sets their order.
            if (focusSocial) { names(); hardware() } else { hardware(); names() }
            if (message.value.isNotEmpty()) {
                Text(
                    message.value,
                    color = if (saveSucceeded.value) secondaryDeepBlue else MaterialTheme.colorScheme.error,
                    fontSize = BaizeUi.supporting,
                    modifier = Modifier.testTag("settings-message"),
                )
            }
            // Offered only after a load has finished without any settings ever arriving.
            if (!settingsLoaded.value && !loading.value) {
                BaizePrimaryAction("重新加载") { reload.value += 1 }
            }
        }
    }
}

/**
 * Copies the four values into the page state. The pair is stored under settings.deviceId, taken
 * from the response, not the page's id.
 */
private fun applySettings(
    settings: DeviceSettings,
    speakerVolume: MutableState<Int?>,
    screenBrightness: MutableState<Int?>,
    nickname: MutableState<String>,
    callName: MutableState<String>,
) {
    speakerVolume.value = settings.speakerVolume
    screenBrightness.value = settings.screenBrightness
    nickname.value = settings.baizeNickname
    callName.value = settings.userCallName
    val volume = settings.speakerVolume
    val brightness = settings.screenBrightness
    // Stored only when both are present. Volume 40 with brightness null leaves the earlier
    // confirmed pair in place.
    if (volume != null && brightness != null) confirmedHardware[settings.deviceId] = volume to brightness
}

/**
 * Records a slider change in the pending pair (the other half from the pending pair or the values
 * last confirmed) and sends it after HARDWARE_SYNC_DEBOUNCE_MS, or at once when flush is set.
 */
internal fun queueHardwareSync(
    online: Boolean,
    scope: CoroutineScope,
    settingsLoaded: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    hardwareJob: MutableState<Job?>,
    hardwareSnapshot: MutableState<Pair<Int, Int>?>,
    viewModel: BaizeViewModel,
    id: String,
    petName: String,
    message: MutableState<String>,
    saveSucceeded: MutableState<Boolean>,
    volume: Int? = null,
    brightness: Int? = null,
    flush: Boolean = false,
) {
    // Slider changes are ignored while the device is offline, before settings load, or during a
    // load.
    if (!online || !settingsLoaded.value || loading.value) return
    // The base pair is the pending pair if one exists, otherwise the confirmed one. With neither,
    // the change is dropped. For example, with confirmed (40, 70), a volume of 55 gives (55, 70);
    // a brightness of 30 before sending then builds on the pending pair and gives (55, 30).
    val known = hardwareSnapshot.value ?: confirmedHardware[id] ?: return
    // A flush with both values null leaves the pending pair as it is and just sends it.
    if (volume != null || brightness != null) {
        hardwareSnapshot.value = Pair(volume ?: known.first, brightness ?: known.second)
    }
    // Nothing is waiting, so a flush with no pending pair sends nothing.
    val pending = hardwareSnapshot.value ?: return
    // Cancelling the previous job means only the last change inside a 400 ms window is sent. A new
    // change also cancels a job already waiting on its request.
    hardwareJob.value?.cancel()
    hardwareJob.value = scope.launch {
        // With flush set, the pair is sent at once.
        if (!flush) delay(HARDWARE_SYNC_DEBOUNCE_MS)
        // Cleared before sending, so a change made during the request starts a new pair from
        // confirmedHardware.
        hardwareSnapshot.value = null
        saving.value = true
        // There is no catch, so an exception from await propagates. The finally block still clears
        // saving.
        val result = try {
            viewModel.queueHardwareSettingsUpdate(id, pending.first, pending.second).await()
        } finally {
            saving.value = false
        }
        result.onSuccess { settings ->
            settings.speakerVolume?.let { v -> settings.screenBrightness?.let { b -> confirmedHardware[id] = v to b } }
            saveSucceeded.value = true
            // The device's own sync message is preferred over the plain "已保存".
            message.value = renderDeviceMessage(settings.deviceSyncMessage, petName) ?: "已保存"
        }.onFailure { error ->
            saveSucceeded.value = false
            message.value = renderDeviceMessage(error.message, petName) ?: "保存失败，请重试"
        }
    }
}
