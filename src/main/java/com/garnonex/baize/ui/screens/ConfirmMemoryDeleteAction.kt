package com.garnonex.baize.ui.screens

/**
 * Captures a BaizeMemory, request scope and revision, and nine states.
 * confirmMemoryDelete receives them in declaration order each time the callback runs.
 */
class ConfirmMemoryDeleteAction(
    @JvmField val memory: com.garnonex.baize.data.BaizeMemory,
    @JvmField val scope: kotlinx.coroutines.CoroutineScope,
    @JvmField val deleting: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val pendingDelete: androidx.compose.runtime.MutableState<com.garnonex.baize.data.BaizeMemory?>,
    @JvmField val viewModel: com.garnonex.baize.BaizeViewModel,
    @JvmField val accountId: kotlin.String,
    @JvmField val accountScope: com.garnonex.baize.data.MembershipRequestScope,
    @JvmField val reads: com.garnonex.baize.data.AccountRequestRevision,
    @JvmField val ownerId: kotlin.String,
    @JvmField val deleteConflict: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val deleteError: androidx.compose.runtime.MutableState<kotlin.String?>,
    @JvmField val actionError: androidx.compose.runtime.MutableState<kotlin.String?>,
    @JvmField val loading: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val loadingMore: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val snapshot: androidx.compose.runtime.MutableState<com.garnonex.baize.data.MemoryPageState>,
    @JvmField val error: androidx.compose.runtime.MutableState<kotlin.String?>
) : () -> kotlin.Unit {
    /**
     * Nothing is copied or checked here. The same state objects go out on every call, so repeated
     * calls see the latest values.
     */
    override operator fun invoke() = com.garnonex.baize.ui.screens.confirmMemoryDelete(memory, scope, deleting, pendingDelete, viewModel, accountId, accountScope, reads, ownerId, deleteConflict, deleteError, actionError, loading, loadingMore, snapshot, error)
}
