/*
 * Renders the body of the confirmation for forgetting one memory: a supporting line, the memory in
 * a GlassPanel through HistoryMemoryCard, any delete error, and a reload button that shows only
 * during a delete conflict. The class holds the screen's MutableState holders and hands every one
 * of them to deleteMemory, so a retry updates the same loading, error, snapshot and pending-delete
 * state that the screen reads. Because invoke reads these states, the body recomposes when they
 * change.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.AccountRequestRevision
import com.garnonex.baize.data.BaizeMemory
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.MemoryPageState
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.SecondaryMuted
import com.garnonex.baize.ui.theme.BaizeUi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of the forget-memory confirmation shown in MemoryHistoryScreen. */
class MemoryHistoryColumnContent(
    private val deletingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val accountId: String,
    private val viewModel: BaizeViewModel,
    private val accountScope: MembershipRequestScope,
    private val id: String,
    private val memory: BaizeMemory,
    private val pendingDeleteState: MutableState<BaizeMemory?>,
    private val deleteConflictState: MutableState<Boolean>,
    private val deleteErrorState: MutableState<String?>,
    private val actionErrorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val loadingMoreState: MutableState<Boolean>,
    private val snapshotState: MutableState<MemoryPageState>,
    private val reads: AccountRequestRevision,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            Text("只忘记下面这一件事，其他记忆会保留。", color = SecondaryMuted, fontSize = BaizeUi.supporting)
            // holdable = false turns off holding on the card here, so the preview shows the memory
            // without the card's hold behaviour.
            GlassPanel(modifier = Modifier.fillMaxWidth()) { HistoryMemoryCard(memory = memory, holdable = false) }
            // A null deleteErrorState hides this line; any non-null message is shown in red.
            deleteErrorState.value?.let { deleteError -> Text(deleteError, color = Color(0xFFC74350)) }
            if (deleteConflictState.value) {
                // deletingState is set before the launch, so on the next recomposition the enabled
                // flag !deletingState.value is false and a second tap cannot start another
                // deleteMemory. The arguments are positional, so their order must match
                // deleteMemory's parameter list.
                TextButton({ deletingState.value = true; scope.launch { deleteMemory(accountId, viewModel, accountScope, id, memory, pendingDeleteState, deleteConflictState, deleteErrorState, actionErrorState, reads, scope, loadingState, loadingMoreState, snapshotState, errorState, deletingState) } }, Modifier.testTag("memory-forget-conflict-reload"), !deletingState.value) { Text("重新读取") }
            }
        }
    }
}
