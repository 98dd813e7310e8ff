/*
 * Shows one device's dialogues for a single date, with arrows to the nearest earlier and later
 * dates that have any. A first effect reads the list of dialogue dates and settles the selected
 * date. A second effect waits for that list and then reads the selected date's dialogues, running
 * again whenever the date changes. Both effects also rerun when retry bumps attempt, and an error
 * from either one takes precedence over loading and content.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDialogue
import com.garnonex.baize.ui.BaizeStateKind
import com.garnonex.baize.ui.BaizeStatePanel
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.coroutines.cancellation.CancellationException

/** A server time (with an offset or Z) in Beijing time; text that isn't one is shown as it came. */
internal fun formatDialogueTimestamp(value: String): String = runCatching {
    // Asia/Shanghai is UTC+8 all year, so a Z time moves eight hours ahead and a +08:00 time keeps
    // its clock. Text without an offset fails to parse and is returned unchanged.
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
}.getOrDefault(value)

/**
 * The dialogues of one date. Without an initial date it opens on today, or on the latest date with
 * dialogues when today has none; the arrows step between dates that have dialogues.
 */
@Composable
internal fun DialogueHistory(viewModel: BaizeViewModel, deviceId: String, initialDate: LocalDate?, onBack: () -> Unit) {
    // This value is not keyed, so the requested date stays fixed for the screen's lifetime even
    // when deviceId changes.
    val requestedDate = remember { initialDate ?: diaryToday() }
    // A device change resets the selection to the requested date.
    val selectedDate = remember(deviceId) { mutableStateOf(requestedDate) }
    val dates = remember(deviceId) { mutableStateOf<List<String>?>(null) }
    val dialogues = remember(deviceId) { mutableStateOf<List<BaizeDialogue>?>(null) }
    val error = remember(deviceId) { mutableStateOf<String?>(null) }
    val attempt = remember(deviceId) { mutableIntStateOf(0) }
    LaunchedEffect(deviceId, attempt.intValue) {
        try {
            val available = viewModel.api.dialogueDates(deviceId)
            dates.value = available
            // dialogueDateAfterIndex receives both the requested date and the raw initialDate, so
            // it can tell an explicit date from the today default.
            selectedDate.value = dialogueDateAfterIndex(selectedDate.value, requestedDate, initialDate, available)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error.value = failure.message ?: "对话暂时没有回来"
        }
    }
    // Keyed on dates so it first runs once the date list arrives; arrow taps change selectedDate
    // and run it again.
    LaunchedEffect(deviceId, dates.value, selectedDate.value, attempt.intValue) {
        // If the date read failed, dates stays null and no dialogue read happens until a retry.
        if (dates.value == null) return@LaunchedEffect
        // The list is cleared first so the loading panel shows while a new date is read.
        dialogues.value = null
        try {
            dialogues.value = viewModel.api.dialogues(deviceId, selectedDate.value.toString())
            // The error is cleared only by a successful dialogue read.
            error.value = null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            error.value = failure.message ?: "对话暂时没有回来"
        }
    }
    val keys = dates.value.orEmpty()
    // Dates are compared as ISO yyyy-MM-dd strings, whose text order matches date order. previous
    // is the largest key before the selection, next is the smallest key after it, and each is null
    // when no such date exists.
    val previous = keys.filter { it < selectedDate.value.toString() }.maxOrNull()
    val next = keys.filter { it > selectedDate.value.toString() }.minOrNull()
    DetailPage("对话记录", onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton({ previous?.let { selectedDate.value = LocalDate.parse(it) } }, Modifier.testTag("dialogue-date-previous"), enabled = previous != null) {
                    BackwardIcon(previous != null)
                }
                Text(selectedDate.value.toString(), Modifier.weight(1f).testTag("dialogue-date"), color = secondaryDeepBlue, fontSize = 17.sp, textAlign = TextAlign.Center)
                IconButton({ next?.let { selectedDate.value = LocalDate.parse(it) } }, Modifier.testTag("dialogue-date-next"), enabled = next != null) {
                    ForwardIcon(next != null)
                }
            }
            val shown = dialogues.value
            val failure = error.value
            // An error takes precedence over loading, and loading takes precedence over the empty
            // and content views.
            when {
                failure != null -> BaizeStatePanel(BaizeStateKind.Error, "对话暂时没有回来", failure, actionLabel = "重试") {
                    // Retry reruns both effects, so the date list is read again as well.
                    error.value = null
                    attempt.intValue += 1
                }
                shown == null -> BaizeStatePanel(BaizeStateKind.Loading, "正在读取对话")
                shown.isEmpty() -> BaizeStatePanel(BaizeStateKind.Empty, "这一天没有对话")
                else -> {
                    DialogueCountText(shown.size)
                    shown.forEach { dialogue ->
                        GlassPanel(Modifier.fillMaxWidth().testTag("dialogue-${dialogue.id}")) {
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(formatDialogueTimestamp(dialogue.createdAt), color = secondaryMuted, fontSize = 11.sp)
                                Text("我：${dialogue.userDisplayText}", color = secondaryInk, fontSize = 15.sp)
                                Text("幼灵：${dialogue.baizeText}", color = secondaryDeepBlue, fontSize = 15.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}
