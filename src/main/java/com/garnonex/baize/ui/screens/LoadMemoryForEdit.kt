/*
 * Reloads one memory from the API and writes the result into the caller's Compose state: the fresh
 * item when canManage is true, an unavailable flag and message otherwise, or the exception text on
 * failure. Each state write is guarded by accountIsCurrent, so replies for a stale account are
 * dropped.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeMemory
import com.garnonex.baize.data.MembershipRequestScope

import java.util.concurrent.CancellationException

internal suspend fun loadMemoryForEdit(
    accountId: String,
    viewModel: BaizeViewModel,
    ownerId: String,
    memory: BaizeMemory,
    accountScope: MembershipRequestScope,
    editing: MutableState<BaizeMemory?>,
    editConflict: MutableState<Boolean>,
    editReloaded: MutableState<Boolean>,
    saveError: MutableState<String?>,
    editUnavailable: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        if (!accountIsCurrent(accountId, viewModel, accountScope)) return
        val current = viewModel.api.memoryItem(ownerId, memory.id, accountScope)
        if (!accountIsCurrent(accountId, viewModel, accountScope)) return
        // A null result and an item without manage rights both take the unavailable branch.
        if (current?.canManage == true) {
            setEditing(editing, current)
            setEditConflict(editConflict, false)
            setEditReloaded(editReloaded, true)
            setSaveError(saveError, null)
        } else {
            setEditConflict(editConflict, false)
            setEditUnavailable(editUnavailable, true)
            setSaveError(saveError, "这条记忆已被忘记或暂时无法修改。你的输入仍保留。")
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        if (accountIsCurrent(accountId, viewModel, accountScope)) {
            setSaveError(saveError, error.message ?: "读取失败，请重试")
        }
    } finally {
        // This also runs after the early returns, so saving is cleared on every path where the
        // account still matches.
        if (accountIsCurrent(accountId, viewModel, accountScope)) setSaving(saving, false)
    }
}
