/*
 * Helpers the diary week calendar uses to rate a day, pick which months to load, and step between
 * weeks without going past today.
 */
package com.garnonex.baize.ui.screens

import java.time.LocalDate
import java.time.YearMonth

internal fun diaryCalendarAvailability(
    date: LocalDate,
    today: LocalDate,
    months: Map<YearMonth, DiaryCalendarMonth>
): DiaryCalendarAvailability {
    // Days after today are Future before any month data is checked. A month missing from the map
    // gives Unknown.
    if (date > today) return DiaryCalendarAvailability.Future
    return months[YearMonth.from(date)]?.availability(date, today)
        ?: DiaryCalendarAvailability.Unknown
}

/**
 * The set holds one to three months: those of the selected week's first and last days plus the
 * displayed month, with duplicates merged.
 */
internal fun diaryVisibleMonths(
    selected: LocalDate,
    displayedMonth: YearMonth
): Set<YearMonth> = setOf(
    YearMonth.from(diaryWeekStart(selected)),
    YearMonth.from(diaryWeekStart(selected).plusDays(6)),
    displayedMonth
)

internal fun navigateSelectableDiaryWeek(date: LocalDate, direction: Int, today: LocalDate): LocalDate =
    navigateDiaryWeek(date, direction).coerceAtMost(today) as LocalDate
