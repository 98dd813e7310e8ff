/*
 * Lays out the diary screen inside a constrained box. The top part holds a title row with an
 * optional companion selector, then month and "today" controls, then a week strip. Below them a
 * paper region shows exactly one card, chosen from the device load state, any read error and
 * whether the selected date has finished loading. Screen state is shared through the MutableState
 * parameters: date taps write selectedDateKey and requestedMonth, retry sets loading and bumps
 * refreshSignal, and the content card appears only once loadedDateKey catches up with
 * selectedDateKey.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.AppState
import com.garnonex.baize.DeviceLoadState
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.DiaryHistoryBackfill
import com.garnonex.baize.data.DiaryListItem
import com.garnonex.baize.data.DiarySelectedState
import com.garnonex.baize.ui.CompanionArtwork
import com.garnonex.baize.ui.SharedAppIcon
import com.garnonex.baize.ui.SharedAppIconView
import com.garnonex.baize.ui.theme.BaizeFonts
import com.garnonex.baize.ui.theme.DiaryMainInk
import com.garnonex.baize.ui.theme.ink
import java.time.LocalDate
import java.time.YearMonth
import kotlin.ranges.coerceAtLeast

@Composable
internal fun BoxWithConstraintsScope.DiaryScreenBoxContent(
    topInset: Float,
    selectedDate: LocalDate,
    today: LocalDate,
    calendarMonths: MutableState<Map<YearMonth, DiaryCalendarMonth>>,
    selectedDateKey: MutableState<String>,
    requestedMonth: MutableState<String>,
    loadedDateKey: MutableState<String>,
    device: BaizeDevice?,
    appState: State<AppState>,
    onSwitchDevice: () -> Unit,
    onOpenDiary: (deviceId: String, diaryId: String) -> Unit,
    onOpenCompanionContent: (kind: String, deviceId: String, selectedDate: LocalDate) -> Unit,
    refreshSignal: MutableIntState,
    loading: MutableState<Boolean>,
    petName: String,
    showMonthPicker: MutableState<Boolean>,
    currentError: String?,
    retainsReadableContent: Boolean,
    visibleState: DiarySelectedState,
    selectedItem: DiaryListItem?,
    historyBackfill: MutableState<DiaryHistoryBackfill?>,
) {
    // The page switches to scroll mode when the font scale exceeds 1.3 or the box is shorter than
    // 620dp. For example, a 600dp-high box scrolls even at normal font size.
    val scrollable = LocalDensity.current.fontScale > 1.3f || maxHeight < 620.dp
    // The height left for the paper region after the top inset and the floating navigation
    // reserve. It is clamped at zero so the later heightIn minimum is never negative on very short
    // boxes.
    val reservedContentHeight = (maxHeight - topInset.dp - DiaryLayout.floatingNavigationReserve)
        .coerceAtLeast(0.dp)
    // In scroll mode the top inset is already applied outside the scroller, so the inner top
    // padding subtracts it and keeps at least 12dp. Otherwise the padding is headerTop, but never
    // less than inset plus 12dp. Both modes pad the bottom by the navigation reserve.
    val pageVerticalScroll = Modifier.fillMaxSize()
        .then(
            if (scrollable) {
                // The inset padding comes before clipToBounds and verticalScroll, so scrolled
                // content is clipped below the inset instead of drawing into it.
                Modifier.padding(top = topInset.dp).clipToBounds().verticalScroll(rememberScrollState())
            } else {
                Modifier
            },
        )
        .padding(
            top = if (scrollable) {
                (DiaryLayout.headerTop - topInset.dp).coerceAtLeast(12.dp)
            } else {
                DiaryLayout.headerTop.coerceAtLeast(topInset.dp + 12.dp)
            },
            bottom = DiaryLayout.floatingNavigationReserve,
        )
    // Keyed on the calendarMonths state object rather than its map. The lambda reads
    // calendarMonths.value on each call, so new month data is seen without rebuilding the lambda.
    val availabilityForDate = remember(today, calendarMonths) {
        { date: LocalDate ->
            diaryCalendarAvailability(
                date = date,
                today = today,
                months = calendarMonths.value,
            )
        }
    }
    // Writes the ISO date string and its year-month string, which is the yyyy-MM form of
    // YearMonth.toString. The same two keys are written by the today button.
    val onDateSelected = remember(selectedDateKey, requestedMonth) {
        { date: LocalDate ->
            selectedDateKey.value = date.toString()
            requestedMonth.value = YearMonth.from(date).toString()
        }
    }
    // Does nothing while a load is in progress, so repeated taps raise refreshSignal only once per
    // load. It is keyed only on loading, so it keeps the refreshSignal captured when first
    // remembered.
    val retry = remember(loading) {
        {
            if (!loading.value) {
                loading.value = true
                refreshSignal.intValue = refreshSignal.intValue + 1
            }
        }
    }
    Column(Modifier.then(pageVerticalScroll)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(horizontal = DiaryLayout.headerHorizontal),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "陪伴日记",
                modifier = Modifier.weight(1f),
                color = DiaryMainInk,
                fontSize = 28.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = BaizeFonts.text,
            )
            // The selector appears only when a device exists. Its width is capped at 145dp and
            // tapping it calls onSwitchDevice.
            if (device != null) {
                Row(
                    modifier = Modifier
                        .widthIn(max = 145.dp)
                        .heightIn(min = 48.dp)
                        .testTag("diary-companion-selector")
                        .background(Color.White, CircleShape)
                        .border(1.dp, ink.copy(alpha = 0.06f), CircleShape)
                        .clickable(role = Role.Button, onClick = onSwitchDevice)
                        .padding(horizontal = 9.dp, vertical = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CompanionArtwork(device, false, Modifier.size(30.dp), false)
                    // weight with fill = false lets a long name shrink and end in an ellipsis
                    // without stretching short names to fill the pill.
                    Text(
                        text = petName,
                        modifier = Modifier.weight(1f, fill = false),
                        color = DiaryMainInk,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    SharedAppIconView(SharedAppIcon.ChevronDown, DiaryMainInk, 14.dp)
                }
            }
        }
        // The month and today controls are built as local composables so that the font-scale
        // branch below can arrange them either stacked or in one row.
        Spacer(Modifier.height(10.dp))
        // 打开月份选择器
        val monthButton: @Composable (Modifier) -> Unit = { modifier ->
            Row(
                modifier = modifier
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button) { showMonthPicker.value = true },
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label shows the year-month of selectedDate in yyyy-MM form, and tapping it
                // sets showMonthPicker to true.
                Text(
                    text = YearMonth.from(selectedDate).toString(),
                    color = DiaryMainInk,
                    fontSize = 16.sp,
                )
                SharedAppIconView(SharedAppIcon.ChevronDown, DiaryMainInk, 14.dp)
            }
        }
        // 跳回今天
        val todayButton: @Composable () -> Unit = {
            Text(
                text = "今天",
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clickable(enabled = selectedDate != today, role = Role.Button) {
                        // The click is disabled when selectedDate already equals today, so this
                        // runs only when the screen is on another date.
                        selectedDateKey.value = today.toString()
                        requestedMonth.value = YearMonth.from(today).toString()
                    },
                color = DiaryMainInk,
                fontSize = 14.sp,
            )
        }
        // 大字体时月份与“今天”按钮上下排列
        if (LocalDensity.current.fontScale > 1.3f) {
            // Uses the same 1.3 font-scale threshold as scrollable. The month button goes full
            // width, and the today button is right-aligned on its own line.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiaryLayout.headerHorizontal),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                monthButton(Modifier.fillMaxWidth())
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    todayButton()
                }
            }
        } else {
            // The weighted spacer pushes the today button to the end of the row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiaryLayout.headerHorizontal),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                monthButton(Modifier)
                Spacer(Modifier.weight(1f))
                todayButton()
            }
        }
        Spacer(Modifier.height(DiaryLayout.headerToWeek))
        WeekStrip(
            selectedDate = selectedDate,
            today = today,
            availabilityForDate = availabilityForDate,
            onDateSelected = onDateSelected,
        )
        Spacer(Modifier.height(24.dp))
        // In scroll mode the region gets a minimum of reservedContentHeight, because weight cannot
        // fill an unbounded scroll column. Otherwise weight(1f) fills the remaining height.
        // propagateMinConstraints passes that minimum on to the card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("diary-paper-region")
                .then(
                    if (scrollable) Modifier.heightIn(min = reservedContentHeight) else Modifier.weight(1f),
                ),
            contentAlignment = Alignment.TopStart,
            propagateMinConstraints = true,
        ) {
            // Branch order matters. The device-less states are checked first, then a read error
            // with nothing readable kept, then a date that has not finished loading, and only then
            // real content.
            when {
                // The device-list load state decides the card only when there is no device.
                device == null && appState.value.devicesLoadState == DeviceLoadState.Loading ->
                    DiaryLoadingCard()
                device == null && appState.value.devicesLoadState == DeviceLoadState.Error ->
                    DiaryMessageCard(
                        title = "日记暂时没有回来",
                        body = appState.value.devicesError ?: "暂时没能连接到幼灵，请稍后重试。",
                    )
                device == null -> DiaryMessageCard(
                    title = "先遇见你的幼灵",
                    body = "添加设备后，日记会记录你们的每次相伴。",
                )
                // Shown only when nothing readable is retained. Retry is offered as enabled only
                // while not loading.
                currentError != null && !retainsReadableContent -> DiaryReadFailureCard(
                    !loading.value,
                    retry,
                    scrollable,
                )
                // 所选日期尚未加载完成时先显示加载卡片，避免展示旧日期的内容。
                loadedDateKey.value != selectedDateKey.value ->
                    DiaryLoadingCard()
                else -> {
                    // Device is smart-cast to non-null here because every device == null case was
                    // handled above. The click lambdas are remembered per device and date. A
                    // retained error is passed as a flag, and the minimum height is zero outside
                    // scroll mode.
                    DiaryStateCard(
                        visibleState,
                        selectedItem,
                        petName,
                        historyBackfill.value,
                        remember(onOpenDiary, device) {
                            { item: DiaryListItem -> onOpenDiary(device.id, item.id) }
                        },
                        device,
                        selectedDate,
                        remember(onOpenCompanionContent, device, selectedDate) {
                            { kind: String -> onOpenCompanionContent(kind, device.id, selectedDate) }
                        },
                        retry,
                        currentError != null && retainsReadableContent,
                        !loading.value,
                        scrollable,
                        if (scrollable) reservedContentHeight else 0.dp,
                    )
                }
            }
        }
    }
}
