/*
 * Holds the inputs for a composable body and replays them each time Compose invokes it with a
 * Composer and an Int. The constructor fixes seventeen values: a string, callbacks, a ScrollState,
 * four composable slots, an optional colour and brush, two floats and three trailing ints. Invoke
 * appends the Composer and Int and passes everything to detailScreensLambda16.
 */
package com.garnonex.baize.ui.screens

/**
 * arg3, arg8 and arg10 are nullable, so the receiving function must handle a missing callback,
 * colour or brush.
 */
class DetailScreensLambda16(
    @JvmField val arg0: kotlin.String,
    @JvmField val arg1: kotlin.jvm.functions.Function0<kotlin.Unit>,
    @JvmField val arg2: kotlin.Boolean,
    @JvmField val arg3: kotlin.jvm.functions.Function0<kotlin.Unit>?,
    @JvmField val arg4: androidx.compose.foundation.ScrollState,
    @JvmField val arg5: kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit>,
    @JvmField val arg6: kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit>,
    @JvmField val arg7: kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit>,
    @JvmField val arg8: androidx.compose.ui.graphics.Color?,
    @JvmField val arg9: kotlin.Boolean,
    @JvmField val arg10: androidx.compose.ui.graphics.Brush?,
    @JvmField val arg11: kotlin.Float,
    @JvmField val arg12: kotlin.Float,
    @JvmField val arg13: kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer, kotlin.Int, kotlin.Unit>,
    @JvmField val arg14: kotlin.Int,
    @JvmField val arg15: kotlin.Int,
    @JvmField val arg16: kotlin.Int
) : kotlin.jvm.functions.Function2<androidx.compose.runtime.Composer?, kotlin.Int, kotlin.Unit> {
    /**
     * p1 and p2 come after all seventeen captured values, matching the Function2 of Composer and
     * Int shape that Compose uses for composable lambdas.
     */
    override operator fun invoke(p1: androidx.compose.runtime.Composer?, p2: kotlin.Int) = com.garnonex.baize.ui.screens.detailScreensLambda16(arg0, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10, arg11, arg12, arg13, arg14, arg15, arg16, p1, p2)
}
