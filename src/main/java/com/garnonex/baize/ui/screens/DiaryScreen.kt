/*
 * Runs the Diary tab, holding the selected date and month, a per-month calendar cache and the
 * selected day's diary state. One effect reads the page for the selected date and month, then the
 * neighbouring months the week strip shows. It runs again when the date, month, device, user or
 * refreshSignal changes. A lifecycle observer bumps refreshSignal on resume once a day has loaded,
 * and the month picker rewrites the date and month together. WeekStrip, DiaryStateCard and the
 * small cards render this state, while the week helpers fix days to Beijing time and to weeks that
 * start on Monday.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.DiaryDebugFixture
import com.garnonex.baize.data.DiaryHistoryBackfill
import com.garnonex.baize.data.DiaryListItem
import com.garnonex.baize.data.DiarySelectedState
import com.garnonex.baize.data.pageForSelection
import com.garnonex.baize.ui.BaizeDialog
import com.garnonex.baize.ui.BaizeStateKind
import com.garnonex.baize.ui.BaizeStatePanel
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.companionDisplayName
import com.garnonex.baize.ui.theme.DiaryCream
import com.garnonex.baize.ui.theme.DiaryMainInk
import com.garnonex.baize.ui.theme.DiaryMainPrimary
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlin.coroutines.cancellation.CancellationException

/** Diary days follow Beijing time, as the server's dates do. */
internal fun diaryToday(): LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai"))

/** Weeks start on Monday. */
internal fun diaryWeekStart(date: LocalDate): LocalDate = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

/**
 * direction counts whole weeks, with negative values going back. The weekday is kept, so -1 from a
 * Thursday gives the previous Thursday.
 */
internal fun navigateDiaryWeek(date: LocalDate, direction: Int): LocalDate = date.plusWeeks(direction.toLong())

/**
 * The Diary tab: the selected companion's week strip and month, and the selected day's diary state.
 * With a debug fixture, its device and page stand in for the server's.
 */
@Composable
fun DiaryScreen(
    viewModel: BaizeViewModel,
    diaryDebugFixture: DiaryDebugFixture?,
    onOpenDiary: (deviceId: String, diaryId: String) -> Unit,
    onSwitchDevice: () -> Unit,
    onOpenCompanionContent: (kind: String, deviceId: String, selectedDate: LocalDate) -> Unit,
) {
    val appState = viewModel.state.collectAsState()
    // Today is read on each composition, so a day rollover appears at the next recomposition.
    val today = diaryToday()
    val device = diaryDebugFixture?.device ?: appState.value.selectedDevice
    val deviceId = device?.id
    val userId = appState.value.user?.id
    // Keyed on deviceId only: switching device returns the selection to today or the fixture's
    // date, while a user change keeps it.
    val selectedDateKey = remember(deviceId) { mutableStateOf(diaryDebugFixture?.selectedDate ?: today.toString()) }
    // A key that does not parse falls back to today.
    val selectedDate = parseDialogueInitialDate(selectedDateKey.value) ?: today
    val requestedMonth = remember(deviceId) { mutableStateOf(YearMonth.from(selectedDate).toString()) }
    // Empty until a page has loaded. It records which date is on screen and whether anything has
    // been shown at all.
    val loadedDateKey = remember(deviceId, userId) { mutableStateOf("") }
    // Months accumulate as they are read, one entry per month, so months already read keep their
    // marks while a new read runs.
    val calendarMonths = remember(deviceId, userId) { mutableStateOf(emptyMap<YearMonth, DiaryCalendarMonth>()) }
    // Not keyed, so the counter keeps counting across device changes; only the fact that it
    // changes matters.
    val refreshSignal = remember { mutableIntStateOf(0) }
    val loading = remember { mutableStateOf(false) }
    val showMonthPicker = remember { mutableStateOf(false) }
    val error = remember(deviceId, userId) { mutableStateOf<String?>(null) }
    val visibleState = remember(deviceId, userId) { mutableStateOf<DiarySelectedState>(DiarySelectedState.NeutralEmpty) }
    val selectedItem = remember(deviceId, userId) { mutableStateOf<DiaryListItem?>(null) }
    val historyBackfill = remember(deviceId, userId) { mutableStateOf<DiaryHistoryBackfill?>(null) }
    // Coming back to the tab (e.g. from a diary) reads the day again once something was shown.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the loadedDateKey holder, which is recreated when the device or user changes, so
    // the observer always reads the current holder.
    DisposableEffect(lifecycleOwner, loadedDateKey) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && loadedDateKey.value.isNotEmpty()) refreshSignal.intValue += 1
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The result of removeLifecycleObserverOnDispose is this effect's dispose handle.
        removeLifecycleObserverOnDispose(lifecycleOwner, observer)
    }
    LaunchedEffect(deviceId, userId, selectedDateKey.value, requestedMonth.value, refreshSignal.intValue) {
        // Without a device there is nothing to read, and loading stays false.
        if (deviceId == null) return@LaunchedEffect
        val dateKey = selectedDateKey.value
        val month = YearMonth.parse(requestedMonth.value)
        loading.value = true
        try {
            // A fixture page replaces the server read. The server is asked for up to 100 items of
            // the month.
            val page = diaryDebugFixture?.pageForSelection(dateKey, month.toString())
                ?: viewModel.api.diaryPage(deviceId, date = dateKey, month = month.toString(), limit = 100)
            // Only this month's entry is replaced; the other months stay in the cache.
            calendarMonths.value = calendarMonths.value + (month to DiaryCalendarMonth.fromPage(month, page))
            visibleState.value = page.selectedState
            // selectedItem is the published item for exactly the selected day. When it is null,
            // the card shows the day's state instead.
            selectedItem.value = page.items.firstOrNull { it.date == dateKey }
            historyBackfill.value = page.historyBackfill
            error.value = null
            // The day is marked loaded before the neighbouring months are read, so a failure there
            // still leaves the selected day counted as shown.
            loadedDateKey.value = dateKey
            // The week strip can show days of the neighbouring month too.
            for (other in diaryVisibleMonths(LocalDate.parse(dateKey), month) - month) {
                // Neighbouring months are read without a date, only to fill their calendar.
                val otherPage = diaryDebugFixture?.pageForSelection("", other.toString())
                    ?: viewModel.api.diaryPage(deviceId, month = other.toString(), limit = 100)
                calendarMonths.value = calendarMonths.value + (other to DiaryCalendarMonth.fromPage(other, otherPage))
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // An error leaves the last page's state and item in place, and retainsReadableContent
            // decides whether they stay on screen.
            error.value = failure.message ?: "日记暂时没有回来"
        } finally {
            loading.value = false
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(DiaryCream)) {
        DiaryScreenBoxContent(
            topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding().value,
            selectedDate = selectedDate,
            today = today,
            calendarMonths = calendarMonths,
            selectedDateKey = selectedDateKey,
            requestedMonth = requestedMonth,
            loadedDateKey = loadedDateKey,
            device = device,
            appState = appState,
            onSwitchDevice = onSwitchDevice,
            onOpenDiary = onOpenDiary,
            onOpenCompanionContent = onOpenCompanionContent,
            refreshSignal = refreshSignal,
            loading = loading,
            petName = device?.companionDisplayName ?: "幼灵",
            showMonthPicker = showMonthPicker,
            currentError = error.value,
            // A day already shown keeps its diary on screen when a later read fails.
            retainsReadableContent = loadedDateKey.value == selectedDateKey.value && selectedItem.value != null,
            visibleState = visibleState.value,
            selectedItem = selectedItem.value,
            historyBackfill = historyBackfill,
        )
        if (showMonthPicker.value) {
            DiaryMonthPicker(selectedDate, today, { showMonthPicker.value = false }) { month ->
                showMonthPicker.value = false
                // The day of month is clamped to the new month and then to today. Day 31 moved to
                // a 30-day month becomes 30, and choosing the current month before that day lands
                // on today.
                val date = month.atDay(minOf(selectedDate.dayOfMonth, month.lengthOfMonth())).coerceAtMost(today)
                selectedDateKey.value = date.toString()
                // The date and month change in the same click, so the load effect sees both
                // together.
                requestedMonth.value = YearMonth.from(date).toString()
            }
        }
    }
}

/** Picks a month up to the current one; the day of month is kept where the month has it. */
@Composable
private fun DiaryMonthPicker(selectedDate: LocalDate, today: LocalDate, onDismiss: () -> Unit, onMonthSelected: (YearMonth) -> Unit) {
    // Not keyed, so the dialog starts on the selected date's month and keeps its own browsing
    // month while it is open.
    val shown = remember { mutableStateOf(YearMonth.from(selectedDate)) }
    BaizeDialog(
        onDismissRequest = onDismiss,
        title = "选择月份",
        confirmText = "确定",
        onConfirm = { onMonthSelected(shown.value) },
        dismissText = "取消",
        onDismiss = onDismiss,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Going back to earlier months has no limit.
            IconButton({ shown.value = shown.value.minusMonths(1) }, Modifier.testTag("diary-month-previous")) {
                Icon(Icons.Rounded.ChevronLeft, contentDescription = "上个月", tint = DiaryMainInk)
            }
            Text(shown.value.toString(), Modifier.weight(1f).testTag("diary-month-shown"), color = DiaryMainInk, fontSize = DiaryLayout.month)
            // YearMonth compares chronologically, so the next button stops at the current month.
            IconButton({ shown.value = shown.value.plusMonths(1) }, Modifier.testTag("diary-month-next"), enabled = shown.value < YearMonth.from(today)) {
                Icon(Icons.Rounded.ChevronRight, contentDescription = "下个月", tint = DiaryMainInk)
            }
        }
    }
}

/**
 * Index 0 is Monday, which matches diaryWeekStart.
 */
private val WEEK_LABELS = listOf("一", "二", "三", "四", "五", "六", "日")

/** The selected date's week, Monday first; each day says whether it has a diary and future days can't be picked. */
@Composable
internal fun WeekStrip(
    selectedDate: LocalDate,
    today: LocalDate,
    availabilityForDate: (LocalDate) -> DiaryCalendarAvailability,
    onDateSelected: (LocalDate) -> Unit,
) {
    val start = diaryWeekStart(selectedDate)
    Row(Modifier.fillMaxWidth().padding(horizontal = DiaryLayout.weekHorizontal), verticalAlignment = Alignment.CenterVertically) {
        IconButton({ onDateSelected(navigateSelectableDiaryWeek(selectedDate, -1, today)) }, Modifier.testTag("diary-week-previous")) {
            Icon(Icons.Rounded.ChevronLeft, contentDescription = "上一周", tint = DiaryMainInk)
        }
        // Seven days starting from Monday; offset also indexes WEEK_LABELS.
        for (offset in 0..6) {
            val day = start.plusDays(offset.toLong())
            val availability = availabilityForDate(day)
            val selected = day == selectedDate
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = DiaryLayout.dayHorizontalInset)
                    .clip(RoundedCornerShape(DiaryLayout.dayCorner))
                    .background(if (selected) DiaryMainPrimary.copy(alpha = 0.12f) else Color.Transparent)
                    .clickable(enabled = availability != DiaryCalendarAvailability.Future, role = Role.Button) { onDateSelected(day) }
                    .testTag("diary-day-$day")
                    .semantics(mergeDescendants = true) { contentDescription = "${day.monthValue}月${day.dayOfMonth}日，${availability.description}" }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(WEEK_LABELS[offset], color = DiaryMainInk.copy(alpha = 0.55f), fontSize = DiaryLayout.weekLabel)
                Text(
                    day.dayOfMonth.toString(),
                    color = if (availability == DiaryCalendarAvailability.Future) DiaryMainInk.copy(alpha = 0.3f) else DiaryMainInk,
                    fontSize = DiaryLayout.weekDay,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
                // The dot is always laid out and is coloured only for days with a diary, so every
                // day column has the same shape.
                Box(Modifier.size(5.dp).background(if (availability == DiaryCalendarAvailability.Recorded) DiaryMainPrimary else Color.Transparent, CircleShape))
            }
        }
        IconButton(
            { onDateSelected(navigateSelectableDiaryWeek(selectedDate, 1, today)) },
            Modifier.testTag("diary-week-next"),
            enabled = navigateDiaryWeek(start, 1) <= today,
        ) {
            Icon(Icons.Rounded.ChevronRight, contentDescription = "下一周", tint = DiaryMainInk)
        }
    }
}

/**
 * The label is in full colour when another day is selected and dimmed when today is already
 * selected.
 */
@Composable
internal fun TodayButtonLabel(selectedDate: LocalDate, today: LocalDate) {
    Text("今天", color = if (selectedDate != today) DiaryMainPrimary else DiaryMainInk.copy(alpha = 0.4f), fontSize = DiaryLayout.button)
}

@Composable
internal fun DiaryLoadingCard() {
    Box(Modifier.padding(horizontal = DiaryLayout.pageHorizontal)) {
        BaizeStatePanel(BaizeStateKind.Loading, "正在翻开日记")
    }
}

@Composable
internal fun DiaryMessageCard(title: String, body: String) {
    Box(Modifier.padding(horizontal = DiaryLayout.pageHorizontal)) {
        BaizeStatePanel(BaizeStateKind.Empty, title, body)
    }
}

@Composable
internal fun DiaryReadFailureCard(retryEnabled: Boolean, retry: () -> Unit, scrollable: Boolean) {
    // A non-scrollable card fills the available space.
    Box(Modifier.padding(horizontal = DiaryLayout.pageHorizontal).then(if (scrollable) Modifier else Modifier.fillMaxSize())) {
        BaizeStatePanel(
            BaizeStateKind.Error,
            "日记暂时没有回来",
            "请检查网络后重试。",
            Modifier.testTag("diary-read-failure"),
            actionLabel = if (retryEnabled) "重试" else "读取中…",
            onAction = retry.takeIf { retryEnabled },
        )
    }
}

/** What the selected day has: its published diary, or where its diary stands, and the day's dialogues and memories. */
@Composable
internal fun DiaryStateCard(
    visibleState: DiarySelectedState,
    selectedItem: DiaryListItem?,
    petName: String,
    historyBackfill: DiaryHistoryBackfill?,
    onOpenDiary: (DiaryListItem) -> Unit,
    device: BaizeDevice,
    selectedDate: LocalDate,
    onOpenCompanionContent: (kind: String) -> Unit,
    retry: () -> Unit,
    refreshFailed: Boolean,
    retryEnabled: Boolean,
    scrollable: Boolean,
    minHeight: Dp,
) {
    // States that carry a trace count supply it. All other states give null, so no count is shown.
    val traceCount = when (visibleState) {
        is DiarySelectedState.Collecting -> visibleState.traceCount
        is DiarySelectedState.BedtimeDraft -> visibleState.traceCount
        is DiarySelectedState.Processing -> visibleState.traceCount
        is DiarySelectedState.Stable -> visibleState.traceCount
        is DiarySelectedState.QuietDay -> visibleState.traceCount
        is DiarySelectedState.Error -> visibleState.traceCount
        else -> null
    }
    GlassPanel(Modifier.padding(horizontal = DiaryLayout.pageHorizontal).fillMaxWidth().heightIn(min = minHeight).testTag("diary-state-card")) {
        Column(Modifier.padding(DiaryLayout.paperInset), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("${selectedDate.monthValue}月${selectedDate.dayOfMonth}日", color = DiaryMainInk.copy(alpha = 0.6f), fontSize = DiaryLayout.body)
            // The history backfill status appears above whatever the day holds.
            historyBackfill?.let { Text(it.statusText, color = DiaryMainInk.copy(alpha = 0.6f), fontSize = DiaryLayout.body) }
            // A published item for the day takes precedence over the state's own text.
            if (selectedItem != null) {
                Text(selectedItem.title.ifBlank { "${petName}的日记" }, color = DiaryMainInk, fontSize = DiaryLayout.title, fontWeight = FontWeight.SemiBold)
                Text(selectedItem.previewSummary, color = DiaryMainInk, fontSize = DiaryLayout.body)
                // A blank emotion is passed on as null.
                DiaryReadableCompleteStatus(scrollable, petName, selectedItem.primaryEmotion.ifBlank { null }, selectedItem)
                TextButton({ onOpenDiary(selectedItem) }, Modifier.heightIn(min = 48.dp).testTag("diary-open")) {
                    Text("翻开日记", color = DiaryMainPrimary, fontSize = DiaryLayout.button)
                }
            } else {
                // The title and body come from the state; any state not listed here gets the
                // invitation to chat.
                val (title, body) = when (visibleState) {
                    is DiarySelectedState.BedtimeDraft -> visibleState.draftTitle to "${visibleState.draftSummary}\n${visibleState.statusText}"
                    is DiarySelectedState.Collecting -> "${petName}正在记录" to visibleState.statusText
                    is DiarySelectedState.Processing -> "${petName}正在写日记" to visibleState.statusText
                    is DiarySelectedState.QuietDay -> "安静的一天" to visibleState.statusText
                    is DiarySelectedState.Error -> "日记暂时无法打开" to visibleState.publicMessage
                    else -> "这一天还没有日记" to "和${petName}聊聊天，日记会记下你们的相伴。"
                }
                Text(title, color = DiaryMainInk, fontSize = DiaryLayout.title, fontWeight = FontWeight.SemiBold)
                Text(body, color = DiaryMainInk.copy(alpha = 0.7f), fontSize = DiaryLayout.body)
            }
            // Zero counts are hidden, the same as null ones.
            traceCount?.takeIf { it > 0 }?.let { DialogueCountText(it) }
            // Shown beside the card's content when a later read failed; retryEnabled decides
            // whether its retry button can be pressed.
            if (refreshFailed) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("日记没能刷新", Modifier.weight(1f), color = Color(0xFFC74350), fontSize = DiaryLayout.body)
                    TextButton(retry, enabled = retryEnabled) { Text("重试") }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The kind strings dialogue and memory are what onOpenCompanionContent receives.
                TextButton({ onOpenCompanionContent("dialogue") }, Modifier.heightIn(min = 48.dp).testTag("diary-open-dialogues")) {
                    Text("当天对话", color = DiaryMainPrimary, fontSize = DiaryLayout.button)
                }
                TextButton({ onOpenCompanionContent("memory") }, Modifier.heightIn(min = 48.dp).testTag("diary-open-memories")) {
                    Text("${device.companionDisplayName}的记忆", color = DiaryMainPrimary, fontSize = DiaryLayout.button)
                }
            }
        }
    }
}
