/*
 * Shows one diary. It starts from a debug detail or the api's cached copy and reads from the
 * server only when neither exists. The retry button clears the error and bumps attempt, which
 * reruns the read. Loaded content takes precedence over an error, and an error takes precedence
 * over the loading panel.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.DiaryDetail
import com.garnonex.baize.ui.BaizeStateKind
import com.garnonex.baize.ui.BaizeStatePanel
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.companionDisplayName
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import kotlin.coroutines.cancellation.CancellationException

/**
 * One diary: read from the api's cache when the list already brought it, else from the server. A debug
 * detail stands in for both.
 */
@Composable
fun DiaryDetailScreen(
    viewModel: BaizeViewModel,
    deviceId: String,
    diaryId: String,
    debugDetail: DiaryDetail?,
    debugDevice: BaizeDevice?,
    onBack: () -> Unit,
) {
    // Keyed on both ids, so opening another diary takes that diary's own initial detail.
    val detail = remember(deviceId, diaryId) { mutableStateOf(debugDetail ?: viewModel.api.cachedDiaryDetail(deviceId, diaryId)) }
    val error = remember(deviceId, diaryId) { mutableStateOf<String?>(null) }
    val attempt = remember(deviceId, diaryId) { mutableIntStateOf(0) }
    LaunchedEffect(deviceId, diaryId, attempt.intValue) {
        // Nothing is fetched once a detail exists, so a debug detail or cached copy never reaches
        // the server.
        if (detail.value != null) return@LaunchedEffect
        try {
            detail.value = viewModel.api.diaryDetail(deviceId, diaryId)
            error.value = null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error.value = failure.message ?: "这篇日记暂时无法打开"
        }
    }
    // Reading state.value here takes the current device list without subscribing to later changes.
    val device = debugDevice ?: viewModel.state.value.devices.firstOrNull { it.id == deviceId }
    val petName = device?.companionDisplayName ?: "幼灵"
    DetailPage("${petName}的日记", onBack) {
        val shown = detail.value
        val failure = error.value
        when {
            // A loaded detail is shown even when an error is set.
            shown != null -> GlassPanel(Modifier.fillMaxWidth().testTag("diary-detail")) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(shown.date, color = secondaryMuted, fontSize = 13.sp)
                    // A blank title falls back to the companion's diary name, which matches the
                    // page title.
                    Text(shown.title.ifBlank { "${petName}的日记" }, color = secondaryInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    shown.bodyParagraphs.forEach { Text(it, color = secondaryInk, fontSize = 16.sp, lineHeight = 26.sp) }
                    if (shown.baizeNote.isNotBlank()) Text("${petName}想说：${shown.baizeNote}", color = secondaryMuted, fontSize = 14.sp)
                    if (shown.primaryEmotion.isNotBlank()) Text("心情 · ${shown.primaryEmotion}", color = secondaryMuted, fontSize = 12.sp)
                    // The dialogue count appears only when the diary has traces.
                    if (shown.traceCount > 0) DialogueCountText(shown.traceCount)
                }
            }
            failure != null -> BaizeStatePanel(BaizeStateKind.Error, "这篇日记暂时无法打开", failure, actionLabel = "重试") {
                error.value = null
                attempt.intValue += 1
            }
            else -> BaizeStatePanel(BaizeStateKind.Loading, "正在翻开日记")
        }
    }
}
