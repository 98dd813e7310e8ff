/*
 * Fixed sizes, colors and alpha values for the device status row: status text, connection dot,
 * privacy chip and a hand-drawn battery icon. Int values are whole dp or sp, while the battery
 * geometry uses Float for drawing.
 */
package com.garnonex.baize.ui

internal object DeviceStatusVisualContract {
    const val statusFontSp = 13
    const val connectionGroupGapDp = 8
    const val connectionDotDp = 7
    const val onlineGreenArgb = 0xFF40A18C
    const val privacyHorizontalPaddingDp = 12
    const val privacyVerticalPaddingDp = 8
    const val privacyGapDp = 6
    const val privacyIconDp = 16
    const val privacyBorderWidthDp = 1
    const val privacyBackgroundAlpha = 0.62f
    const val privacyBorderAlpha = 0.08f
    const val unknownBatteryAlpha = 0.5f

    /**
     * The 27-wide canvas fits the 24-wide body plus the terminal, which starts at x 25 and is 2
     * wide, so it ends exactly at 27.
     */
    const val batteryCanvasWidthDp = 27
    const val batteryCanvasHeightDp = 13
    const val batteryBodyWidthDp = 24f
    const val batteryBodyHeightDp = 11f
    const val batteryStrokeDp = 1.5f
    const val batteryBodyCornerDp = 3.5f
    const val batteryTerminalXDp = 25f
    const val batteryTerminalYDp = 4f
    const val batteryTerminalWidthDp = 2f
    const val batteryTerminalHeightDp = 5f
    const val batteryTerminalCornerDp = 1f
    /**
     * The fill area is 20 by 7, starting at x 2 and y 3, so it ends at 22 by 10, inside the 24 by
     * 11 body.
     */
    const val batteryInnerWidthDp = 20f
    const val batteryInnerHeightDp = 7f
    const val batteryFillYDp = 3f
    const val batteryFillXDp = 2f
    const val batteryFillCornerDp = 2f
}
