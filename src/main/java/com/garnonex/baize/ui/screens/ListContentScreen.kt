/*
 * Picks one of four list pages by the kind string, and shows an empty record page for any other
 * value. Diary and energy share PagedHistory, which gets a loader that turns one API page into
 * items plus the next cursor, a merge for appending later pages, and a row renderer. PagedHistory
 * keeps its own remembered state. Changing the requested cursor or the retry counter relaunches
 * its load effect. The first page replaces the list, and later pages are merged onto it.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.DiaryListItem
import com.garnonex.baize.data.mergePublishedDiaryItems
import com.garnonex.baize.ui.BaizeStateKind
import com.garnonex.baize.ui.BaizeStatePanel
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException

/**
 * The companion's lists by kind: "dialogue" (one date's dialogues), "memory", "diary" (opened through
 * onOpenDiary) and "energy" (the account's spirit power events).
 */
@Composable
fun ListContentScreen(
    viewModel: BaizeViewModel,
    kind: String,
    deviceId: String,
    onBack: () -> Unit,
    onOpenDiary: (deviceId: String, diaryId: String) -> Unit,
    initialDialogueDate: LocalDate?,
) {
    // Matching is exact and case-sensitive, so for example "Diary" falls to the else branch.
    when (kind) {
        "dialogue" -> DialogueHistory(viewModel, deviceId, initialDialogueDate, onBack)
        "memory" -> MemoryHistory(viewModel, deviceId, onBack)
        "diary" -> PagedHistory(
            "日记", "还没有日记", onBack,
            load = { cursor ->
                val page = viewModel.api.diaryPage(deviceId, cursor = cursor)
                page.items to page.nextCursor
            },
            merge = ::mergePublishedDiaryItems,
        ) { item: DiaryListItem ->
            Column(
                Modifier.fillMaxWidth().clickable(role = Role.Button) { onOpenDiary(deviceId, item.id) }.testTag("diary-row-${item.id}"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The date string is shown as the API gives it.
                Text(item.date, color = secondaryMuted, fontSize = 12.sp)
                // A blank or whitespace-only title shows the default diary title.
                Text(item.title.ifBlank { "陪伴日记" }, color = secondaryInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(item.previewSummary, color = secondaryInk, fontSize = 14.sp)
            }
        }
        "energy" -> PagedHistory(
            "灵力明细", "还没有灵力记录", onBack,
            load = { cursor ->
                val page = viewModel.api.spiritPowerEventPage(cursor = cursor)
                page.items to page.nextCursor
            },
            merge = { old, new -> old + new },
        ) { event: JsonObject ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Uses the text helper below, so a missing or non-primitive title gets the default
                // label.
                Text(event.text("title") ?: "灵力变化", color = secondaryInk, fontSize = 15.sp)
                // A positive delta gets an explicit plus sign (5 shows "+5"), while -3 and 0 show
                // as "-3" and "0". A missing delta or one that is not a primitive draws nothing.
                event.get("delta")?.takeIf { it.isJsonPrimitive }?.asInt?.let { delta ->
                    Text(if (delta > 0) "+$delta" else "$delta", color = secondaryDeepBlue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
                // The time line is left out when created_at is missing or not a primitive.
                event.text("created_at")?.let { Text(formatDialogueTimestamp(it), color = secondaryMuted, fontSize = 11.sp) }
            }
        }
        else -> DetailPage("记录", onBack) { BaizeStatePanel(BaizeStateKind.Empty, "没有这类记录") }
    }
}

/**
 * Returns null for a missing key and for JSON null, since JsonNull is not a primitive. A number or
 * boolean comes back in its string form.
 */
private fun JsonObject.text(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

/** A list read page by page with a "load more" button; a cursor that comes back unchanged ends it. */
@Composable
private fun <T> PagedHistory(
    title: String,
    emptyTitle: String,
    onBack: () -> Unit,
    load: suspend (cursor: String?) -> Pair<List<T>, String?>,
    merge: (List<T>, List<T>) -> List<T>,
    row: @Composable (T) -> Unit,
) {
    // null means no page has arrived yet, which is shown differently from an empty list.
    val items = remember { mutableStateOf<List<T>?>(null) }
    // null asks for the first page. Setting it to the held next cursor is what loads more.
    val requestedCursor = remember { mutableStateOf<String?>(null) }
    // While null, the load-more button is hidden.
    val nextCursor = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Bumped to rerun a request whose cursor key has not changed, because setting the same cursor
    // again would not restart the effect.
    val attempt = remember { mutableIntStateOf(0) }
    // A key change cancels the load in progress and starts a new one.
    LaunchedEffect(requestedCursor.value, attempt.intValue) {
        val cursor = requestedCursor.value
        loading.value = true
        try {
            val (page, next) = load(cursor)
            // A null cursor replaces the list, which also makes pull-to-refresh drop pages loaded
            // before. Any other cursor merges the new page onto what is shown.
            items.value = if (cursor == null) page else merge(items.value.orEmpty(), page)
            // A next cursor equal to the one just used is treated as the end. For example,
            // requesting "p2" and getting "p2" back hides the button instead of looping on the
            // same page.
            nextCursor.value = next.takeIf { it != cursor }
            error.value = null
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that a load superseded by a key change ends quietly
            // instead of being shown as an error.
            throw cancelled
        } catch (failure: Exception) {
            // On failure the items and next cursor keep their previous values, so pages already
            // shown stay visible under the error panel.
            error.value = failure.message ?: "读取失败，请重试"
        } finally {
            // Runs on success, failure and cancellation. A replacing effect sets loading back to
            // true as it starts.
            loading.value = false
        }
    }
    // Refresh resets to the first page. The attempt bump is needed because the cursor is often
    // already null, and an unchanged key would not relaunch the effect.
    DetailPage(title, onBack, refreshing = loading.value, onRefresh = { requestedCursor.value = null; attempt.intValue += 1 }) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val shown = items.value
            // Retry reruns the current requestedCursor, so a failed "load more" retries that page
            // rather than the first.
            error.value?.let { BaizeStatePanel(BaizeStateKind.Error, "暂时没能读取", it, actionLabel = "重试") { attempt.intValue += 1 } }
            when {
                // Before any page arrives, the error panel shows alone if there is an error;
                // otherwise the loading panel shows.
                shown == null -> if (error.value == null) BaizeStatePanel(BaizeStateKind.Loading, "正在读取")
                shown.isEmpty() -> BaizeStatePanel(BaizeStateKind.Empty, emptyTitle)
                else -> shown.forEach { item -> GlassPanel(Modifier.fillMaxWidth()) { row(item) } }
            }
            if (nextCursor.value != null) {
                // Disabled while any load runs, so a second tap cannot request a page before the
                // current one lands.
                TextButton({ requestedCursor.value = nextCursor.value }, Modifier.heightIn(min = 48.dp), enabled = !loading.value) {
                    Text(if (loading.value) "读取中…" else "加载更多", color = secondaryDeepBlue)
                }
            }
        }
    }
}
