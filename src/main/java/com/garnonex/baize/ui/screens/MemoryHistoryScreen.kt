/*
 * The memory screen for one device's companion: a paged list, an editor for adding or changing a
 * memory, and a forget dialog. MemoryHistory owns every value as a MutableState. The top-level
 * functions receive those holders and change them from coroutines launched on the composable's
 * scope. Reads take a ticket from an AccountRequestRevision and apply a page only while that
 * ticket is current for the present user and membership scope. A delete invalidates the revision,
 * so reads already running cannot bring a removed memory back. After each await the code checks
 * again that the account and scope captured at the start still match before writing state.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.AccountRequestRevision
import com.garnonex.baize.data.ApiException
import com.garnonex.baize.data.BaizeMemory
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.MemoryPageState
import com.garnonex.baize.ui.BaizeChoiceChip
import com.garnonex.baize.ui.BaizeDialog
import com.garnonex.baize.ui.BaizeField
import com.garnonex.baize.ui.BaizeStateKind
import com.garnonex.baize.ui.BaizeStatePanel
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * linkedMapOf keeps insertion order. That order sets the order of the type chips, and its first
 * key is the default type for a new memory.
 */
private val MEMORY_TYPE_LABELS = linkedMapOf(
    "preference" to "喜好",
    "fact" to "小事",
    "event" to "经历",
    "relationship" to "关系",
)

/**
 * An unknown type gets a generic label instead of failing.
 */
internal fun memoryTypeLabel(type: String): String = MEMORY_TYPE_LABELS[type] ?: "记忆"

/**
 * Both the user id and the scope must still match. A scope change alone is enough to make a
 * request stale.
 */
internal fun accountIsCurrent(accountId: String, viewModel: BaizeViewModel, accountScope: MembershipRequestScope): Boolean =
    viewModel.isCurrentAccount(accountId, accountScope)

/**
 * Plain one-line writes and reads of a state holder, with no checks or side effects.
 */
internal fun setEditing(state: MutableState<BaizeMemory?>, value: BaizeMemory?) { state.value = value }
internal fun setEditConflict(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setEditReloaded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setEditUnavailable(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setSaveError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowEditor(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setDraft(state: MutableState<String>, value: String) { state.value = value }
internal fun setError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readSnapshot(state: MutableState<MemoryPageState>): MemoryPageState = state.value
internal fun writeSnapshot(state: MutableState<MemoryPageState>, value: MemoryPageState) { state.value = value }
internal fun readEditConflict(state: MutableState<Boolean>): Boolean = state.value
internal fun readEditUnavailable(state: MutableState<Boolean>): Boolean = state.value

/** Opens the editor on memory, or on an empty draft for a new one; earlier save errors are cleared. */
internal fun openEditor(
    editing: MutableState<BaizeMemory?>,
    draft: MutableState<String>,
    selectedType: MutableState<String>,
    selectedScope: MutableState<String>,
    saveError: MutableState<String?>,
    editConflict: MutableState<Boolean>,
    editUnavailable: MutableState<Boolean>,
    editReloaded: MutableState<Boolean>,
    showEditor: MutableState<Boolean>,
    memory: BaizeMemory?,
) {
    // A null memory means a new memory, with an empty draft, the first type and the device scope.
    editing.value = memory
    draft.value = memory?.content.orEmpty()
    selectedType.value = memory?.type ?: MEMORY_TYPE_LABELS.keys.first()
    selectedScope.value = memory?.scope ?: "device"
    saveError.value = null
    // All conflict and reload flags are reset, because any of them left true would keep the save
    // button disabled for the new edit.
    editConflict.value = false
    editUnavailable.value = false
    editReloaded.value = false
    showEditor.value = true
}

/**
 * Reads the first page again in scope; a read begun later (or an invalidation) makes this one's answer
 * stale, and a running read is not started twice.
 */
internal fun reload(
    accountId: String,
    reads: AccountRequestRevision,
    accountScope: MembershipRequestScope,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    snapshot: MutableState<MemoryPageState>,
    error: MutableState<String?>,
    actionError: MutableState<String?>,
    viewModel: BaizeViewModel,
    ownerId: String,
) {
    // A running first-page read is not doubled, and the tap is simply dropped. Callers that must
    // reread clear loading first.
    if (loading.value) return
    loading.value = true
    // Load-more is marked finished. The ticket begun just below is newer, so a load-more page
    // still in flight fails its isCurrent check and is discarded.
    loadingMore.value = false
    val ticket = reads.begin(accountId, accountScope)
    // current() is evaluated after the await, against the user and scope at that moment, not those
    // at launch.
    fun current() = reads.isCurrent(ticket, viewModel.state.value.user?.id, viewModel.api.captureMembershipScope())
    scope.launch {
        try {
            val page = viewModel.api.memoryPage(ownerId, accountScope = accountScope)
            if (!current()) return@launch
            // append = false replaces the pages held so far with this first page.
            snapshot.value = snapshot.value.applying(page, append = false)
            error.value = null
            // A successful reload also clears the action error, so a failed load-more or delete
            // message goes away.
            actionError.value = null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (current()) error.value = failure.message ?: "读取失败，请重试"
        } finally {
            // loading is cleared only if the account is unchanged. Otherwise the flag is left as
            // it is.
            if (accountIsCurrent(accountId, viewModel, accountScope)) loading.value = false
        }
    }
}

/**
 * Forgets memory at the revision shown. After a conflict the same action reads the memory again, so the
 * dialog shows (and then forgets) its latest version; a memory already gone leaves the list.
 */
internal suspend fun deleteMemory(
    accountId: String,
    viewModel: BaizeViewModel,
    accountScope: MembershipRequestScope,
    ownerId: String,
    memory: BaizeMemory,
    pendingDelete: MutableState<BaizeMemory?>,
    deleteConflict: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    actionError: MutableState<String?>,
    reads: AccountRequestRevision,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    snapshot: MutableState<MemoryPageState>,
    error: MutableState<String?>,
    deleting: MutableState<Boolean>,
) {
    try {
        if (!accountIsCurrent(accountId, viewModel, accountScope)) return
        // Once a delete has hit a conflict, the next run does not delete. It fetches the memory
        // again.
        if (deleteConflict.value) {
            val latest = viewModel.api.memoryItem(ownerId, memory.id, accountScope)
            if (!accountIsCurrent(accountId, viewModel, accountScope)) return
            deleteConflict.value = false
            deleteError.value = null
            // A memory that still exists and can be managed replaces the one in the dialog, and
            // the user must confirm again. Null or canManage false falls through and drops the
            // memory from the list.
            if (latest?.canManage == true) {
                pendingDelete.value = latest
                return
            }
        } else {
            val revision = memory.revision
            // Without a revision, the overload without a revision is used. With one, the server
            // checks it against the memory's current revision.
            if (revision.isNullOrEmpty()) {
                viewModel.api.deleteMemory(ownerId, memory.id, accountScope)
            } else {
                viewModel.api.deleteMemory(ownerId, memory.id, revision, accountScope)
            }
            if (!accountIsCurrent(accountId, viewModel, accountScope)) return
        }
        // Reads that began before the delete are invalidated, so their pages, which may still hold
        // this memory, are not applied.
        reads.invalidate()
        // The memory leaves the list at once, before the reread below finishes.
        snapshot.value = snapshot.value.deleted(memory.id)
        pendingDelete.value = null
        actionError.value = null
        // loading is forced to false so the guard at the top of reload does not skip this reread
        // when another read was running.
        loading.value = false
        reload(accountId, reads, accountScope, scope, loading, loadingMore, snapshot, error, actionError, viewModel, ownerId)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        if (accountIsCurrent(accountId, viewModel, accountScope)) {
            // Only an HTTP 409 from ApiException counts as a conflict. While it is set, the
            // dialog's confirm button is disabled.
            val conflict = failure is ApiException && failure.statusCode == 409
            deleteConflict.value = conflict
            // Any other failure shows its message, or a fallback, and clears the conflict flag.
            deleteError.value = if (conflict) "这条记忆刚刚更新过，请重新读取后再确认。" else failure.message ?: "忘记失败，请重试"
        }
    } finally {
        // deleting is released on every path, including the early returns, but only if the account
        // is unchanged.
        if (accountIsCurrent(accountId, viewModel, accountScope)) deleting.value = false
    }
}

/** The forget dialog's confirm action: marks the delete as running, then forgets memory. */
internal fun confirmMemoryDelete(
    memory: BaizeMemory,
    scope: CoroutineScope,
    deleting: MutableState<Boolean>,
    pendingDelete: MutableState<BaizeMemory?>,
    viewModel: BaizeViewModel,
    accountId: String,
    accountScope: MembershipRequestScope,
    reads: AccountRequestRevision,
    ownerId: String,
    deleteConflict: MutableState<Boolean>,
    deleteError: MutableState<String?>,
    actionError: MutableState<String?>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    snapshot: MutableState<MemoryPageState>,
    error: MutableState<String?>,
) {
    // deleting is set before the launch, so the dialog's confirm and outside-dismiss are blocked
    // from this frame on.
    deleting.value = true
    scope.launch {
        deleteMemory(accountId, viewModel, accountScope, ownerId, memory, pendingDelete, deleteConflict, deleteError, actionError, reads, scope, loading, loadingMore, snapshot, error, deleting)
    }
}

/** The editor's save action: marks saving, then saves the trimmed draft as a new memory or over the one edited. */
internal fun saveMemoryDraft(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    editing: MutableState<BaizeMemory?>,
    draft: MutableState<String>,
    selectedType: MutableState<String>,
    selectedScope: MutableState<String>,
    snapshot: MutableState<MemoryPageState>,
    viewModel: BaizeViewModel,
    accountId: String,
    accountScope: MembershipRequestScope,
    reads: AccountRequestRevision,
    ownerId: String,
    showEditor: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    actionError: MutableState<String?>,
    editConflict: MutableState<Boolean>,
    editUnavailable: MutableState<Boolean>,
    saveError: MutableState<String?>,
) {
    // saving is set synchronously so the save button is disabled before the request starts.
    saving.value = true
    scope.launch {
        saveMemoryRequest(
            accountId, viewModel, ownerId, editing.value, draft.value.trim(), selectedType.value, selectedScope.value,
            accountScope, reads, snapshot, showEditor, draft, error, loading, scope, loadingMore, actionError,
            editConflict, editUnavailable, saveError, saving,
        )
    }
}

/** One memory as a card shows it; holdable is false where the card stands inside a dialog. */
@Composable
internal fun HistoryMemoryCard(memory: BaizeMemory, holdable: Boolean) {
    // The card shows the content above its type label.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(memory.content, color = secondaryInk, fontSize = 15.sp, lineHeight = 22.sp)
        Text(memoryTypeLabel(memory.type), color = secondaryMuted, fontSize = 12.sp)
    }
}

/** The companion's memories: paged list, add, edit (with the revision it was read at) and forget. */
@Composable
internal fun MemoryHistory(viewModel: BaizeViewModel, deviceId: String, onBack: () -> Unit) {
    val appState = viewModel.state.collectAsState()
    // With no user, accountId is an empty string, which still works as a remember key.
    val accountId = appState.value.user?.id.orEmpty()
    // The scope is captured once per account. Every request this screen starts uses it, even if
    // the api's scope changes later.
    val accountScope = remember(accountId) { viewModel.api.captureMembershipScope() }
    // The list, the read revision and the load flags are keyed on both account and device, so
    // switching either starts from an empty page state.
    val reads = remember(accountId, deviceId) { AccountRequestRevision() }
    val scope = rememberCoroutineScope()
    val snapshot = remember(accountId, deviceId) { mutableStateOf(MemoryPageState()) }
    val loading = remember(accountId, deviceId) { mutableStateOf(false) }
    val loadingMore = remember(accountId, deviceId) { mutableStateOf(false) }
    val error = remember(accountId, deviceId) { mutableStateOf<String?>(null) }
    val actionError = remember(accountId, deviceId) { mutableStateOf<String?>(null) }
    // Editor and dialog state is remembered without keys and is kept across account or device
    // changes.
    val editing = remember { mutableStateOf<BaizeMemory?>(null) }
    val draft = remember { mutableStateOf("") }
    val selectedType = remember { mutableStateOf(MEMORY_TYPE_LABELS.keys.first()) }
    val selectedScope = remember { mutableStateOf("device") }
    val saveError = remember { mutableStateOf<String?>(null) }
    val editConflict = remember { mutableStateOf(false) }
    val editUnavailable = remember { mutableStateOf(false) }
    val editReloaded = remember { mutableStateOf(false) }
    val showEditor = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf<BaizeMemory?>(null) }
    val deleteConflict = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf(false) }
    // The refresh action is rebuilt on each recomposition from the current holders. It is run once
    // per account and device, by pull-to-refresh and by the error panel's retry.
    val refresh = ReloadMemoryAction(accountId, reads, accountScope, scope, loading, loadingMore, snapshot, error, actionError, viewModel, deviceId)
    LaunchedEffect(accountId, deviceId) { refresh() }
    DetailPage("幼灵记忆", onBack, refreshing = loading.value, onRefresh = refresh) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The add button shows only when the page says memories are editable and the editor is
            // closed.
            if (snapshot.value.isEditable && !showEditor.value) {
                TextButton(
                    { openEditor(editing, draft, selectedType, selectedScope, saveError, editConflict, editUnavailable, editReloaded, showEditor, null) },
                    Modifier.heightIn(min = 48.dp).testTag("memory-add"),
                ) { Text("记住一件事", color = secondaryDeepBlue) }
            }
            if (showEditor.value) {
                GlassPanel(Modifier.fillMaxWidth().testTag("memory-editor")) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(if (editing.value == null) "记住一件事" else "修改这条记忆", color = secondaryInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        // Type chips show only for a new memory. An edit keeps the memory's
                        // existing type.
                        if (editing.value == null) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                MEMORY_TYPE_LABELS.forEach { (type, label) ->
                                    BaizeChoiceChip(label, selectedType.value == type, { selectedType.value = type }, Modifier.weight(1f))
                                }
                            }
                        }
                        BaizeField(draft.value, { draft.value = it }, "记忆内容", Modifier.fillMaxWidth().testTag("memory-draft"), singleLine = false)
                        saveError.value?.let { Text(it, Modifier.testTag("memory-save-error"), color = Color(0xFFC74350)) }
                        if (editReloaded.value) Text("已加载最新版本", color = secondaryMuted, fontSize = 12.sp)
                        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                            // The reload button shows only after a save conflict. It sets saving
                            // before launching, which disables both it and save until
                            // loadMemoryForEdit ends.
                            if (editConflict.value) {
                                TextButton(
                                    {
                                        saving.value = true
                                        editing.value?.let { memory ->
                                            scope.launch { loadMemoryForEdit(accountId, viewModel, deviceId, memory, accountScope, editing, editConflict, editReloaded, saveError, editUnavailable, saving) }
                                        }
                                    },
                                    Modifier.heightIn(min = 48.dp).testTag("memory-edit-reload"),
                                    enabled = !saving.value,
                                ) { Text("加载最新版本") }
                            }
                            // Cancel only hides the editor. The draft and flags stay until
                            // openEditor resets them.
                            TextButton({ showEditor.value = false }, Modifier.heightIn(min = 48.dp)) { Text("取消", color = secondaryMuted) }
                            // The action is built and the button is invoked in one expression.
                            // Save needs text that is not blank, no running save, and no conflict
                            // or unavailable flag.
                            MemoryHistorySaveButton(
                                SaveMemoryDraftAction(
                                    scope, saving, editing, draft, selectedType, selectedScope, snapshot, viewModel, accountId, accountScope, reads, deviceId,
                                    showEditor, error, loading, loadingMore, actionError, editConflict, editUnavailable, saveError,
                                ),
                                draft.value.isNotBlank() && !saving.value && !editConflict.value && !editUnavailable.value,
                                saving,
                            )()
                        }
                    }
                }
            }
            error.value?.let { message ->
                BaizeStatePanel(BaizeStateKind.Error, "记忆暂时没有回来", message, actionLabel = "重试", onAction = refresh)
            }
            actionError.value?.let { Text(it, color = Color(0xFFC74350)) }
            // With no items and no error, the loading panel shows while loading. The empty panel
            // shows only once representation is set, so before any page arrives neither panel
            // shows.
            if (snapshot.value.items.isEmpty() && error.value == null) {
                if (loading.value) {
                    BaizeStatePanel(BaizeStateKind.Loading, "正在读取记忆")
                } else if (snapshot.value.representation != null) {
                    BaizeStatePanel(BaizeStateKind.Empty, "还没有记忆", "和幼灵多聊聊，它会慢慢记住你。")
                }
            }
            snapshot.value.items.forEach { memory ->
                GlassPanel(Modifier.fillMaxWidth().testTag("memory-${memory.id}")) {
                    MemoryHistoryItemContent(
                        memory, snapshot, editing, draft, selectedType, selectedScope, saveError, editConflict,
                        editUnavailable, editReloaded, showEditor, pendingDelete, deleteConflict, deleteError,
                    )()
                }
            }
            val nextCursor = snapshot.value.nextCursor
            // Load-more is hidden when the page state asks for a reload, so a cursor that may be
            // stale is not followed.
            if (nextCursor != null && !snapshot.value.needsReload) {
                TextButton(
                    {
                        loadingMore.value = true
                        // The ticket is begun before launching, so a reload or another load-more
                        // started afterwards makes this page stale.
                        val ticket = reads.begin(accountId, accountScope)
                        scope.launch {
                            try {
                                val page = viewModel.api.memoryPage(deviceId, cursor = nextCursor, accountScope = accountScope)
                                if (reads.isCurrent(ticket, viewModel.state.value.user?.id, viewModel.api.captureMembershipScope())) {
                                    // append = true adds the page after the items already shown.
                                    snapshot.value = snapshot.value.applying(page, append = true)
                                }
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (failure: Exception) {
                                // A failed page leaves the list as it was and shows the message on
                                // the action error line.
                                actionError.value = failure.message ?: "读取失败，请重试"
                            } finally {
                                // loadingMore is cleared on every path, which enables the button
                                // again.
                                loadingMore.value = false
                            }
                        }
                    },
                    Modifier.heightIn(min = 48.dp).testTag("memory-more"),
                    enabled = !loadingMore.value,
                ) { LoadMoreLabel(loadingMore)(this) }
            }
        }
    }
    // The dialog is drawn outside the page content and shows while pendingDelete holds a memory. A
    // conflict reread replaces that value, so the dialog shows the newer memory.
    pendingDelete.value?.let { memory ->
        BaizeDialog(
            onDismissRequest = { if (!deleting.value) pendingDelete.value = null },
            title = "忘记这件事？",
            confirmText = "忘记",
            onConfirm = ConfirmMemoryDeleteAction(
                memory, scope, deleting, pendingDelete, viewModel, accountId, accountScope, reads, deviceId,
                deleteConflict, deleteError, actionError, loading, loadingMore, snapshot, error,
            ),
            dismissText = "取消",
            onDismiss = { pendingDelete.value = null },
            confirmEnabled = !deleting.value && !deleteConflict.value,
            destructive = true,
        ) {
            MemoryHistoryColumnContent(
                deleting, scope, accountId, viewModel, accountScope, deviceId, memory, pendingDelete, deleteConflict,
                deleteError, actionError, loading, loadingMore, snapshot, reads, error,
            )()
        }
    }
}
