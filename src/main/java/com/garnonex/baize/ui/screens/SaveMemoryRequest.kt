/*
 * Creates a memory when original is null, or updates it with its revision otherwise. The saved
 * item is then merged into the page snapshot, the editor is closed, the draft is cleared and
 * reload is triggered. reads.invalidate is called before the snapshot write and the reload. On
 * failure, a 409 status marks an edit conflict and a 404 marks the memory unavailable, each with
 * its own fixed message; other errors show the exception message. State is written only while
 * accountIsCurrent holds.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.AccountRequestRevision
import com.garnonex.baize.data.ApiException
import com.garnonex.baize.data.BaizeMemory
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.MemoryPageState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal suspend fun saveMemoryRequest(
    accountId: String,
    viewModel: BaizeViewModel,
    ownerId: String,
    original: BaizeMemory?,
    content: String,
    type: String,
    memoryScope: String,
    accountScope: MembershipRequestScope,
    reads: AccountRequestRevision,
    snapshot: MutableState<MemoryPageState>,
    showEditor: MutableState<Boolean>,
    draft: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    actionError: MutableState<String?>,
    editConflict: MutableState<Boolean>,
    editUnavailable: MutableState<Boolean>,
    saveError: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        if (!accountIsCurrent(accountId, viewModel, accountScope)) return
        val saved = if (original == null) {
            viewModel.api.createMemory(ownerId, content, type, memoryScope, accountScope)
        } else {
            viewModel.api.updateMemory(
                ownerId, original.id, content, original.revision!!, accountScope)
        }
        // This is rechecked after the suspending call, and a stale account skips the snapshot
        // merge and reload; finally still runs.
        if (!accountIsCurrent(accountId, viewModel, accountScope)) return
        reads.invalidate()
        writeSnapshot(
            snapshot,
            if (original == null) {
                readSnapshot(snapshot).created(saved)
            } else {
                readSnapshot(snapshot).updated(saved)
            },
        )
        setShowEditor(showEditor, false)
        setDraft(draft, "")
        setError(error, null)
        setLoading(loading, false)
        reload(accountId, reads, accountScope, scope, loading, loadingMore, snapshot, error,
            actionError, viewModel, ownerId)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        if (accountIsCurrent(accountId, viewModel, accountScope)) {
            val conflict = error is ApiException && error.statusCode == 409
            setEditConflict(editConflict, conflict)
            setEditUnavailable(editUnavailable, error is ApiException && error.statusCode == 404)
            // The when reads back the flags just written, so a 409 is checked before a 404.
            // Anything else falls back to the exception message or a fixed text.
            setSaveError(saveError, when {
                readEditConflict(editConflict) -> "这条记忆已更新。你的输入已保留，请先加载最新版本。"
                readEditUnavailable(editUnavailable) -> "这条记忆已被忘记。你的输入仍保留，可以复制后重新添加。"
                else -> error.message ?: "保存失败，请重试"
            })
        }
    } finally {
        if (accountIsCurrent(accountId, viewModel, accountScope)) setSaving(saving, false)
    }
}
