/*
 * Lets the user jump the diary back to today. Pressing the button writes today into the shared
 * selected-date and requested-month states, and the button is disabled while today is already
 * selected.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth

@Composable
private fun DiaryTodayButton(
    selectedDate: LocalDate,
    today: LocalDate,
    selectedDateKey: MutableState<String>,
    requestedMonth: MutableState<String>
) {
    // The click lambda is remembered against both state holders and today, so recompositions reuse
    // the same callback until one of them changes. The 48dp minimum height keeps the touch target
    // usable even with zero content padding.
    TextButton(
        onClick = remember(selectedDateKey, today, requestedMonth) {
            {
                // The date is stored in ISO year-month-day form and the month in year-month form.
                // Both are set together, so the requested month is always the one that holds the
                // newly selected day.
                selectedDateKey.value = today.toString()
                requestedMonth.value = YearMonth.from(today).toString()
            }
        },
        modifier = Modifier
            .heightIn(min = 48.dp)
            .testTag("diary-today"),
        enabled = selectedDate != today,
        shape = RoundedCornerShape(15.dp),
        contentPadding = PaddingValues(0.dp)
    ) {
        TodayButtonLabel(selectedDate, today)
    }
}
