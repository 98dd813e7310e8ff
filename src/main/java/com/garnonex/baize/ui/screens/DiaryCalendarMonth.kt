/*
 * Builds a one-month snapshot of which diary days are recorded, empty or pending from a loaded
 * DiaryPage, then classifies any day against it. fromPage keeps only dates inside the given month.
 * availability then tests, in order: future, other month, recorded, pending, empty or complete.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.data.DiaryPage
import com.garnonex.baize.data.DiarySelectedState
import java.time.LocalDate
import java.time.YearMonth

data class DiaryCalendarMonth(
    val month: YearMonth,
    val recordedDates: Set<String> = emptySet(),
    val emptyDates: Set<String> = emptySet(),
    val pendingDates: Set<String> = emptySet(),
    val complete: Boolean = false,
) {
    /**
     * Drops known-empty days and completeness, so unlisted past days read Unknown until a new page
     * arrives. Recorded and pending days stay.
     */
    fun awaitingRefresh(): DiaryCalendarMonth =
        copy(emptyDates = emptySet(), complete = false)

    internal fun availability(date: LocalDate, today: LocalDate): DiaryCalendarAvailability =
        when {
            date > today -> DiaryCalendarAvailability.Future
            YearMonth.from(date) != month -> DiaryCalendarAvailability.Unknown
            date.toString() in recordedDates -> DiaryCalendarAvailability.Recorded
            // This is tested before the empty rule, so a pending day stays Unknown even when
            // complete is true.
            date.toString() in pendingDates -> DiaryCalendarAvailability.Unknown
            // Once complete, every past in-month day that is not recorded or pending reads Empty.
            // Today counts as past, since only later dates are Future.
            date.toString() in emptyDates || complete -> DiaryCalendarAvailability.Empty
            else -> DiaryCalendarAvailability.Unknown
        }

    companion object {
        fun fromPage(month: YearMonth, page: DiaryPage): DiaryCalendarMonth {
            // Unparseable dates count as outside the month.
            fun belongs(value: String): Boolean =
                runCatching { YearMonth.from(LocalDate.parse(value)) == month }.getOrDefault(false)
            val quiet = page.selectedState as? DiarySelectedState.QuietDay
            // The selected day is pending while collecting, drafting or processing. A quiet day is
            // pending only if it has traces, and with zero traces it becomes empty instead.
            val pending = when (val state = page.selectedState) {
                is DiarySelectedState.Collecting,
                is DiarySelectedState.BedtimeDraft,
                is DiarySelectedState.Processing -> state.date
                is DiarySelectedState.QuietDay -> state.date.takeIf { state.traceCount > 0 }
                else -> null
            }
            // complete needs the page flag, every item inside this month, and a selected date
            // inside it. A null selected date makes it false.
            return DiaryCalendarMonth(
                month = month,
                recordedDates = page.items.map { it.date }.filterTo(mutableSetOf(), ::belongs),
                emptyDates = quiet?.takeIf { it.traceCount == 0 && belongs(it.date) }?.date?.let(::setOf).orEmpty(),
                pendingDates = pending?.takeIf(::belongs)?.let(::setOf).orEmpty(),
                complete = page.calendarComplete &&
                    page.items.all { belongs(it.date) } &&
                    page.selectedState.date?.let(::belongs) == true,
            )
        }
    }
}
