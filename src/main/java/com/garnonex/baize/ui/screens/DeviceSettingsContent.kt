/*
 * Lays out the device settings panel: a speaker volume slider and an eye-screen brightness slider,
 * each with three presets, then a divider and a note on minimum brightness. Each slider movement
 * writes the new value into its MutableState and passes it to queueHardwareSync, along with the
 * shared job and snapshot holders and the load, save and message states. Releasing a slider calls
 * queueHardwareSync again with flush = true. Both sliders share one enabled flag, so they lock and
 * unlock together.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondarySoftBlue
import com.garnonex.baize.ui.theme.BaizeUi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * All state is hoisted: the caller owns every MutableState, so values written here are seen by the
 * caller and by queueHardwareSync through the same holders.
 */
@Composable
internal fun DeviceSettingsContent(
    online: Boolean,
    speakerVolume: MutableState<Int?>,
    screenBrightness: MutableState<Int?>,
    hardwareDebounceJob: MutableState<Job?>,
    pendingHardwareSnapshot: MutableState<Pair<Int, Int>?>,
    viewModel: BaizeViewModel,
    id: String,
    petName: String,
    scope: CoroutineScope,
    settingsLoaded: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    message: MutableState<String>,
    saveSucceeded: MutableState<Boolean>
) {
    // True only when settings have loaded, nothing is loading or saving, and the device is online.
    // For example, online = true with saving = true disables both sliders until the save ends.
    val hardwareSettingsEnabled = settingsLoaded.value && !loading.value && !saving.value && online
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        // value can be null before settings arrive. Presets 25, 55 and 85 all lie inside 0..100.
        // onValueChange passes only volume to queueHardwareSync, not brightness.
        SettingsValueSlider(Icons.AutoMirrored.Rounded.VolumeUp, "扬声器音量", "选择更适合此刻的陪伴音量", value = speakerVolume.value, range = 0..100, minHint = "静音", maxHint = "100%", presets = listOf(SettingsSliderPreset("轻声", 25), SettingsSliderPreset("自然", 55), SettingsSliderPreset("饱满", 85)), enabled = hardwareSettingsEnabled, onValueChange = {
            speakerVolume.value = it
            queueHardwareSync(online = online, scope = scope, settingsLoaded = settingsLoaded, loading = loading, saving = saving, hardwareJob = hardwareDebounceJob, hardwareSnapshot = pendingHardwareSnapshot, viewModel = viewModel, id = id, petName = petName, message = message, saveSucceeded = saveSucceeded, volume = it)
        }) {
            // Slider released: push the pending hardware change right away
            queueHardwareSync(online = online, scope = scope, settingsLoaded = settingsLoaded, loading = loading, saving = saving, hardwareJob = hardwareDebounceJob, hardwareSnapshot = pendingHardwareSnapshot, viewModel = viewModel, id = id, petName = petName, message = message, saveSucceeded = saveSucceeded, flush = true)
        }
        HorizontalDivider(color = secondarySoftBlue.copy(alpha = .7f))
        // The range starts at 10, so the slider cannot reach 0. Presets 35, 65 and 100 all fit
        // 10..100, with 100 at the top edge.
        SettingsValueSlider(Icons.Rounded.WbSunny, "眼睛屏亮度", "先选舒适光感，再微调明暗", value = screenBrightness.value, range = 10..100, minHint = "10%", maxHint = "100%", presets = listOf(SettingsSliderPreset("柔和", 35), SettingsSliderPreset("日常", 65), SettingsSliderPreset("明亮", 100)), enabled = hardwareSettingsEnabled, onValueChange = {
            screenBrightness.value = it
            queueHardwareSync(online = online, scope = scope, settingsLoaded = settingsLoaded, loading = loading, saving = saving, hardwareJob = hardwareDebounceJob, hardwareSnapshot = pendingHardwareSnapshot, viewModel = viewModel, id = id, petName = petName, message = message, saveSucceeded = saveSucceeded, brightness = it)
        }) {
            // Same release path as the volume slider, so either slider's release flushes whatever
            // change is pending.
            queueHardwareSync(online = online, scope = scope, settingsLoaded = settingsLoaded, loading = loading, saving = saving, hardwareJob = hardwareDebounceJob, hardwareSnapshot = pendingHardwareSnapshot, viewModel = viewModel, id = id, petName = petName, message = message, saveSucceeded = saveSucceeded, flush = true)
        }
        // The note matches the 10..100 range and the 10% minHint above; change all three together.
        Text("亮度最低保留 10%，避免眼睛屏完全熄灭。", color = secondaryMuted, fontSize = BaizeUi.supporting)
    }
}
