package com.garnonex.baize.ui.screens

/**
 * Captures a request revision and scope together with five states. Invoking passes them
 * unchanged to reload.
 */
class ReloadMemoryAction(
    @JvmField val accountId: kotlin.String,
    @JvmField val reads: com.garnonex.baize.data.AccountRequestRevision,
    @JvmField val accountScope: com.garnonex.baize.data.MembershipRequestScope,
    @JvmField val scope: kotlinx.coroutines.CoroutineScope,
    @JvmField val loading: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val loadingMore: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val snapshot: androidx.compose.runtime.MutableState<com.garnonex.baize.data.MemoryPageState>,
    @JvmField val error: androidx.compose.runtime.MutableState<kotlin.String?>,
    @JvmField val actionError: androidx.compose.runtime.MutableState<kotlin.String?>,
    @JvmField val viewModel: com.garnonex.baize.BaizeViewModel,
    @JvmField val ownerId: kotlin.String
) : () -> kotlin.Unit {
    /**
     * accountId and ownerId are both Strings, so swapping them compiles but changes meaning.
     */
    override operator fun invoke() = com.garnonex.baize.ui.screens.reload(accountId, reads, accountScope, scope, loading, loadingMore, snapshot, error, actionError, viewModel, ownerId)
}
