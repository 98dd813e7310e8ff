/*
 * Narrows a debug fixture's page to the requested month, keeping selection state and backfill only
 * when the selected date matches the fixture's own.
 */
package com.garnonex.baize.data

internal const val DIARY_V2_FIXTURE_EXTRA = "BAIZE_DIARY_V2_FIXTURE"

internal fun DiaryDebugFixture.pageForSelection(
    selectedDate: String,
    requestedMonth: String
): DiaryPage {
    // The month is matched as a plain string prefix of each row's date.
    val rowsForMonth = page.items.filter { it.date.startsWith(requestedMonth) }
    return page.copy(
        items = rowsForMonth,
        // Only the fixture's own selected date keeps its selection state and backfill.
        selectedState = (if (selectedDate == this.selectedDate) page.selectedState else null)
            ?: DiarySelectedState.NeutralEmpty,
        historyBackfill = if (selectedDate == this.selectedDate) page.historyBackfill else null
    )
}
