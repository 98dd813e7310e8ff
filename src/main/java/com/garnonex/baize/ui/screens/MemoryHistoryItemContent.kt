/*
 * Renders one memory entry as a composable lambda: its content, a type and origin line, a
 * timestamp, then edit and delete buttons when allowed. It keeps no state of its own. All editor
 * and delete state lives in MutableState holders passed in by the caller, so the buttons only
 * write those holders and the owning screen reacts to them.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.data.BaizeMemory
import com.garnonex.baize.data.MemoryPageState
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted

/**
 * Each MutableState is shared with the owning screen, so a write here triggers recomposition
 * wherever that screen reads it.
 */
internal class MemoryHistoryItemContent(
    private val memory: BaizeMemory,
    private val snapshot: MutableState<MemoryPageState>,
    private val editing: MutableState<BaizeMemory?>,
    private val draft: MutableState<String>,
    private val selectedType: MutableState<String>,
    private val selectedScope: MutableState<String>,
    private val saveError: MutableState<String?>,
    private val editConflict: MutableState<Boolean>,
    private val editUnavailable: MutableState<Boolean>,
    private val editReloaded: MutableState<Boolean>,
    private val showEditor: MutableState<Boolean>,
    private val pendingDelete: MutableState<BaizeMemory?>,
    private val deleteConflict: MutableState<Boolean>,
    private val deleteError: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(memory.content, color = secondaryInk, fontSize = 15.sp, lineHeight = 22.sp)
            // The manual label appears only when source equals exactly "manual"; any other value,
            // including null or different casing, gets the second label.
            Text("${memoryTypeLabel(memory.type)} · ${if (memory.source == "manual") "手动添加" else "幼灵整理"}", color = secondaryMuted, fontSize = 12.sp)
            // Prefers updatedAt and falls back to createdAt when it is null, so an edited memory
            // shows its latest change time.
            Text(formatDialogueTimestamp(memory.updatedAt ?: memory.createdAt), color = secondaryMuted, fontSize = 11.sp)
            // Edit and delete actions only for editable pages and memories the user may manage
            if (snapshot.value.isEditable && memory.canManage) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    TextButton(
                        onClick = { openEditor(editing, draft, selectedType, selectedScope, saveError, editConflict, editUnavailable, editReloaded, showEditor, memory) },
                        modifier = Modifier.heightIn(min = 48.dp).testTag("memory-edit-${memory.id}"),
                    ) { Text("编辑") }
                    TextButton(
                        onClick = {
                            pendingDelete.value = memory
                            deleteConflict.value = false
                            deleteError.value = null
                        },
                        modifier = Modifier.heightIn(min = 48.dp).testTag("memory-delete-${memory.id}"),
                    ) { Text("删除") }
                }
            }
        }
    }
}
