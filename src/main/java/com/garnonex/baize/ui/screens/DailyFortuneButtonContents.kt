/*
 * Supplies the back icon and the retry and share button contents for the daily fortune screen,
 * drawn in FortuneInk or FortuneAccent. The share content draws its own glyph on a Canvas instead
 * of an icon and scales a 24-unit design grid to whatever square the canvas is given.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.BaizeIconSymbol

internal val fortuneBackIcon: @Composable () -> Unit = { BaizeIcon(BaizeIconSymbol.Back, "返回", FortuneInk, 22.dp) }
internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text("重试", color = FortuneAccent, fontSize = 15.sp)
}
internal val shareButtonContent: @Composable RowScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        Canvas(Modifier.size(18.dp)) {
            // Share glyph on a 24-unit grid: open tray with an upward arrow
            val unit = size.width / 24f
            val iconPath = Path().apply {
                moveTo(6f * unit, 9f * unit)
                lineTo(4f * unit, 9f * unit)
                lineTo(4f * unit, 21f * unit)
                lineTo(20f * unit, 21f * unit)
                lineTo(20f * unit, 9f * unit)
                lineTo(18f * unit, 9f * unit)
                // moveTo starts a new subpath, so the arrow shaft is not joined to the tray's last
                // point at (18, 9).
                moveTo(12f * unit, 15f * unit)
                lineTo(12f * unit, 2f * unit)
                // The arrowhead is two strokes meeting at the shaft tip (12, 2).
                moveTo(7f * unit, 7f * unit)
                lineTo(12f * unit, 2f * unit)
                lineTo(17f * unit, 7f * unit)
            }
            drawPath(iconPath, FortuneAccent, style = Stroke(width = 1.6f * unit))
        }
        Text("分享寄语", color = FortuneAccent, fontSize = 16.sp)
    }
}
