/*
 * Holds one page of diary list items, with a nullable cursor for the next page.
 */
package com.garnonex.baize.data

/**
 * Both completion flags are false unless the caller sets them.
 */
data class DiaryPage(
    val items: List<DiaryListItem>,
    val nextCursor: String?,
    val selectedState: DiarySelectedState,
    val historyBackfill: DiaryHistoryBackfill?,
    val calendarComplete: Boolean = false,
    val presenceComplete: Boolean = false,
)
