/*
 * Supplies a composable body built from an icon, four strings, an optional Int with an IntRange, a
 * string list, a flag, an Int change handler and a plain callback. Each Compose call appends the
 * Composer and Int to the fourteen captured values and forwards them to detailScreensLambda9, so
 * every recomposition reuses this instance's fixed inputs.
 */
package com.garnonex.baize.ui.screens

class DetailScreensLambda9(
    @JvmField val arg0: androidx.compose.ui.graphics.vector.ImageVector,
    @JvmField val arg1: kotlin.String,
    @JvmField val arg2: kotlin.String,
    @JvmField val arg3: kotlin.Int?,
    @JvmField val arg4: kotlin.ranges.IntRange,
    @JvmField val arg5: kotlin.String,
    @JvmField val arg6: kotlin.String,
    @JvmField val arg7: kotlin.collections.List<kotlin.String>,
    @JvmField val arg8: kotlin.Boolean,
    @JvmField val arg9: kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Unit>,
    @JvmField val arg10: kotlin.jvm.functions.Function0<kotlin.Unit>,
    @JvmField val arg11: kotlin.Int,
    @JvmField val arg12: kotlin.Int,
    @JvmField val arg13: kotlin.Int
) : kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer?, kotlin.Int, kotlin.Unit> {
    /**
     * The trailing ints arg11 to arg13 are passed unchanged on every call; only p1 and p2 differ
     * between invocations.
     */
    override operator fun invoke(p1: androidx.compose.runtime.Composer?, p2: kotlin.Int) = com.garnonex.baize.ui.screens.detailScreensLambda9(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, p1, p2)
}
