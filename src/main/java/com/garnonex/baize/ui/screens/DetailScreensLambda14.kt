/*
 * Packages fourteen captured values as a no-argument callback: a coroutine scope, several Compose
 * state holders, a BaizeViewModel and two strings are fixed at construction, and each call hands
 * all of them to detailScreensLambda14. The state fields hold MutableState references rather than
 * copied values, so that function reads whatever those states contain when the callback fires.
 */
package com.garnonex.baize.ui.screens

class DetailScreensLambda14(
    @JvmField val arg0: kotlinx.coroutines.CoroutineScope,
    @JvmField val arg1: androidx.compose.runtime.MutableState<kotlin.Boolean?>,
    @JvmField val arg2: androidx.compose.runtime.MutableState<kotlin.Boolean?>,
    @JvmField val arg3: androidx.compose.runtime.MutableIntState,
    @JvmField val arg4: androidx.compose.runtime.MutableState<kotlin.Boolean?>,
    @JvmField val arg5: androidx.compose.runtime.MutableState<kotlin.Boolean?>,
    @JvmField val arg6: androidx.compose.runtime.MutableState<kotlin.Boolean?>,
    @JvmField val arg7: androidx.compose.runtime.MutableState<java.util.Set<kotlin.String>?>,
    @JvmField val arg8: androidx.compose.runtime.MutableState<kotlin.Boolean?>,
    @JvmField val arg9: androidx.compose.runtime.MutableState<kotlin.Boolean?>,
    @JvmField val arg10: androidx.compose.runtime.MutableState<java.util.Set<kotlin.String>?>,
    @JvmField val arg11: com.garnonex.baize.BaizeViewModel,
    @JvmField val arg12: kotlin.String,
    @JvmField val arg13: kotlin.String
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    /**
     * Arguments are passed in declaration order, so reordering constructor fields without also
     * changing this call would swap same-typed states such as arg1 and arg2.
     */
    override operator fun invoke() = com.garnonex.baize.ui.screens.detailScreensLambda14(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13)
}
