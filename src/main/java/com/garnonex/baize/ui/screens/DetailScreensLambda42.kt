package com.garnonex.baize.ui.screens

/**
 * Twenty captured values, fourteen of them states. Type checking cannot tell those states
 * apart, so field order alone ties each one to its role in detailScreensLambda42.
 */
class DetailScreensLambda42(
    @JvmField val arg0: kotlinx.coroutines.CoroutineScope,
    @JvmField val arg1: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val arg2: androidx.compose.runtime.MutableState<com.garnonex.baize.data.BaizeMemory?>,
    @JvmField val arg3: androidx.compose.runtime.MutableState<kotlin.String>,
    @JvmField val arg4: androidx.compose.runtime.MutableState<kotlin.String>,
    @JvmField val arg5: androidx.compose.runtime.MutableState<kotlin.String>,
    @JvmField val arg6: androidx.compose.runtime.MutableState<com.garnonex.baize.data.MemoryPageState>,
    @JvmField val arg7: com.garnonex.baize.BaizeViewModel,
    @JvmField val arg8: kotlin.String,
    @JvmField val arg9: com.garnonex.baize.data.MembershipRequestScope,
    @JvmField val arg10: com.garnonex.baize.data.AccountRequestRevision,
    @JvmField val arg11: kotlin.String,
    @JvmField val arg12: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val arg13: androidx.compose.runtime.MutableState<kotlin.String?>,
    @JvmField val arg14: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val arg15: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val arg16: androidx.compose.runtime.MutableState<kotlin.String?>,
    @JvmField val arg17: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val arg18: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val arg19: androidx.compose.runtime.MutableState<kotlin.String?>
) : () -> kotlin.Unit {
    // Each call passes the current holders, so state read inside reflects values at call time, not
    // at construction.
    override operator fun invoke() = com.garnonex.baize.ui.screens.detailScreensLambda42(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14, arg15, arg16, arg17, arg18, arg19)
}
