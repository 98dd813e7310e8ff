/*
 * Wraps a callback that receives a SeekBar. The flag, range, optional Int and two handlers are
 * fixed once, and each call passes them with the possibly null SeekBar to detailScreensLambda8.
 */
package com.garnonex.baize.ui.screens

class DetailScreensLambda8(
    @JvmField val arg0: kotlin.Boolean,
    @JvmField val arg1: kotlin.ranges.IntRange,
    @JvmField val arg2: kotlin.Int?,
    @JvmField val arg3: (kotlin.Int) -> kotlin.Unit,
    @JvmField val arg4: () -> kotlin.Unit
) : kotlin.jvm.functions.Function1<android.widget.SeekBar?, kotlin.Unit> {
    override operator fun invoke(p1: android.widget.SeekBar?) = com.garnonex.baize.ui.screens.detailScreensLambda8(arg0, arg1, arg2, arg3, arg4, p1)
}
