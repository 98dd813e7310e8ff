/*
 * Draws the save button's text in SecondaryDeepBlue at 17sp and switches to the in-progress text
 * while savingState is true.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

import com.garnonex.baize.ui.SecondaryDeepBlue

/** Label of the save button; dimmed while saving is not possible. */
class MemoryHistorySaveLabel(private val canSave: Boolean, private val savingState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Alpha is 0.44 when canSave is false and 1 otherwise; rowScope lets the button call this
        // with its content receiver.
        Text(if (savingState.value) "保存中…" else "保存", color = SecondaryDeepBlue.copy(alpha = if (canSave) 1f else 0.44f), fontSize = 17.sp)
    }
}
