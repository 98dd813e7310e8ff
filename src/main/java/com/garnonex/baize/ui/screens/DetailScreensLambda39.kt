package com.garnonex.baize.ui.screens

/**
 * Captures a request revision and scope together with five states. Invoking passes them
 * unchanged to reload.
 */
class DetailScreensLambda39(
    @JvmField val arg0: kotlin.String,
    @JvmField val arg1: com.garnonex.baize.data.AccountRequestRevision,
    @JvmField val arg2: com.garnonex.baize.data.MembershipRequestScope,
    @JvmField val arg3: kotlinx.coroutines.CoroutineScope,
    @JvmField val arg4: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val arg5: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    @JvmField val arg6: androidx.compose.runtime.MutableState<com.garnonex.baize.data.MemoryPageState>,
    @JvmField val arg7: androidx.compose.runtime.MutableState<kotlin.String?>,
    @JvmField val arg8: androidx.compose.runtime.MutableState<kotlin.String?>,
    @JvmField val arg9: com.garnonex.baize.BaizeViewModel,
    @JvmField val arg10: kotlin.String
) : () -> kotlin.Unit {
    /**
     * arg0 and arg10 are both Strings, so swapping them compiles but changes meaning.
     */
    override operator fun invoke() = com.garnonex.baize.ui.screens.reload(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10)
}
