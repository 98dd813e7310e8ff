/*
 * Builds the body of a DisposableEffect. Given the effect scope, it calls detailScreensLambda84
 * with two nullable state holders, the view model, two strings and a MembershipRequestScope, and
 * returns that function's DisposableEffectResult, which Compose disposes when the effect leaves
 * composition or its keys change.
 */
package com.garnonex.baize.ui.screens

class DetailScreensLambda84(
    @JvmField val arg0: androidx.compose.runtime.MutableState<kotlin.String?>,
    @JvmField val arg1: androidx.compose.runtime.MutableState<kotlin.Long?>,
    @JvmField val arg2: com.garnonex.baize.BaizeViewModel,
    @JvmField val arg3: kotlin.String,
    @JvmField val arg4: com.garnonex.baize.data.MembershipRequestScope,
    @JvmField val arg5: kotlin.String
) : kotlin.jvm.functions.Function1<androidx.compose.runtime.DisposableEffectScope?, androidx.compose.runtime.DisposableEffectResult> {
    override operator fun invoke(p1: androidx.compose.runtime.DisposableEffectScope?) = com.garnonex.baize.ui.screens.detailScreensLambda84(arg0, arg1, arg2, arg3, arg4, arg5, p1)
}
