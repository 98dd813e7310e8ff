/*
 * Binds a coroutine scope, four Boolean? state holders and a BaizeViewModel into a no-argument
 * callback. Every invocation forwards the same six references to detailScreensLambda21, so state
 * written there is visible on later calls.
 */
package com.garnonex.baize.ui.screens

class DetailScreensLambda21(
    @JvmField val arg0: kotlinx.coroutines.CoroutineScope,
    @JvmField val arg1: androidx.compose.runtime.MutableState<kotlin.Boolean?>,
    @JvmField val arg2: androidx.compose.runtime.MutableState<kotlin.Boolean?>,
    @JvmField val arg3: com.garnonex.baize.BaizeViewModel,
    @JvmField val arg4: androidx.compose.runtime.MutableState<kotlin.Boolean?>,
    @JvmField val arg5: androidx.compose.runtime.MutableState<kotlin.Boolean?>
) : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override operator fun invoke() = com.garnonex.baize.ui.screens.detailScreensLambda21(arg0, arg1, arg2, arg3, arg4, arg5)
}
