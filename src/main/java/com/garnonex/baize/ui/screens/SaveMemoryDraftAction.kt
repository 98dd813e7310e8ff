/*
 * Stores the scope, view model, account identifiers, request revision and the MutableState holders
 * for one memory-draft save. When invoked, it hands them to saveMemoryDraft in declared order and
 * returns that call's result. Because it keeps the holders and not their values, every invocation
 * sees the draft, type and scope current at that moment, not at construction.
 */
package com.garnonex.baize.ui.screens

/**
 * Twenty captured values, fourteen of them states. Type checking cannot tell those states
 * apart, so field order alone ties each one to its role in saveMemoryDraft.
 */
class SaveMemoryDraftAction(
    @JvmField val scope: kotlinx.coroutines.CoroutineScope,
    @JvmField val saving: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val editing: androidx.compose.runtime.MutableState<com.garnonex.baize.data.BaizeMemory?>,
    @JvmField val draft: androidx.compose.runtime.MutableState<kotlin.String>,
    @JvmField val selectedType: androidx.compose.runtime.MutableState<kotlin.String>,
    @JvmField val selectedScope: androidx.compose.runtime.MutableState<kotlin.String>,
    @JvmField val snapshot: androidx.compose.runtime.MutableState<com.garnonex.baize.data.MemoryPageState>,
    @JvmField val viewModel: com.garnonex.baize.BaizeViewModel,
    @JvmField val accountId: kotlin.String,
    @JvmField val accountScope: com.garnonex.baize.data.MembershipRequestScope,
    @JvmField val reads: com.garnonex.baize.data.AccountRequestRevision,
    @JvmField val ownerId: kotlin.String,
    @JvmField val showEditor: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val error: androidx.compose.runtime.MutableState<kotlin.String?>,
    @JvmField val loading: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val loadingMore: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val actionError: androidx.compose.runtime.MutableState<kotlin.String?>,
    @JvmField val editConflict: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val editUnavailable: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val saveError: androidx.compose.runtime.MutableState<kotlin.String?>
) : () -> kotlin.Unit {
    // Arguments pass positionally. saving, showEditor, loading, loadingMore, editConflict and
    // editUnavailable share MutableState<Boolean>, error, actionError and saveError share
    // MutableState<String?>, and accountId and ownerId are both String. Reordering the constructor
    // or this call therefore still compiles.
    override operator fun invoke() = com.garnonex.baize.ui.screens.saveMemoryDraft(scope, saving, editing, draft, selectedType, selectedScope, snapshot, viewModel, accountId, accountScope, reads, ownerId, showEditor, error, loading, loadingMore, actionError, editConflict, editUnavailable, saveError)
}
