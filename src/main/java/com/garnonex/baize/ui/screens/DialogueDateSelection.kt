/*
 * Chooses which dialogue date to show once the date index arrives.
 */
package com.garnonex.baize.ui.screens

import java.time.LocalDate

internal fun parseDialogueInitialDate(value: String?): LocalDate? =
    value?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

internal fun dialogueDateAfterIndex(
    selectedDate: LocalDate,
    requestedDate: LocalDate,
    initialDate: LocalDate?,
    availableDateKeys: List<String>
): LocalDate {
    // The selection is kept if an initial date was given, the user moved off the requested date,
    // or that date has an entry.
    if (
        initialDate != null ||
        selectedDate != requestedDate ||
        selectedDate.toString() in availableDateKeys
    ) {
        return selectedDate
    }
    // Unparseable keys are dropped and the newest date wins. Keys for the 1st and 3rd of a month
    // give the 3rd.
    return availableDateKeys
        .mapNotNull { key -> parseDialogueInitialDate(key) }
        .maxOrNull()
        ?: selectedDate
}
