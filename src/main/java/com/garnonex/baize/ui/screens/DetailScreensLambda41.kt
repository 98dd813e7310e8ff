package com.garnonex.baize.ui.screens

/**
 * Captures a BaizeMemory, request scope and revision, and nine states.
 * detailScreensLambda41 receives them in declaration order each time the callback runs.
 */
class DetailScreensLambda41(
    @JvmField val arg0: com.garnonex.baize.data.BaizeMemory,
    @JvmField val arg1: kotlinx.coroutines.CoroutineScope,
    @JvmField val arg2: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val arg3: androidx.compose.runtime.MutableState<com.garnonex.baize.data.BaizeMemory?>,
    @JvmField val arg4: com.garnonex.baize.BaizeViewModel,
    @JvmField val arg5: kotlin.String,
    @JvmField val arg6: com.garnonex.baize.data.MembershipRequestScope,
    @JvmField val arg7: com.garnonex.baize.data.AccountRequestRevision,
    @JvmField val arg8: kotlin.String,
    @JvmField val arg9: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val arg10: androidx.compose.runtime.MutableState<kotlin.String?>,
    @JvmField val arg11: androidx.compose.runtime.MutableState<kotlin.String?>,
    @JvmField val arg12: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val arg13: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val arg14: androidx.compose.runtime.MutableState<com.garnonex.baize.data.MemoryPageState>,
    @JvmField val arg15: androidx.compose.runtime.MutableState<kotlin.String?>
) : () -> kotlin.Unit {
    /**
     * Nothing is copied or checked here. The same state objects go out on every call, so repeated
     * calls see the latest values.
     */
    override operator fun invoke() = com.garnonex.baize.ui.screens.detailScreensLambda41(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14, arg15)
}
