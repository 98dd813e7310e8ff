/*
 * Shows a save TextButton, at least 48dp tall and tagged "memory-save", that calls saveMemory and
 * is enabled only when canSave is true.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

class MemoryHistorySaveButton(private val saveMemory: () -> Unit, private val canSave: Boolean, private val savingState: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // The label gets the same canSave, so its dimming matches the button's enabled state.
        TextButton(saveMemory, Modifier.heightIn(min = 48.dp).testTag("memory-save"), canSave) { MemoryHistorySaveLabel(canSave, savingState)(this) }
    }
}
