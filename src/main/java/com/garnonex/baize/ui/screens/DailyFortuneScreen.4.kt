package com.garnonex.baize.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val FortuneOrnament = Color(0xFF8B82C6)

/**
 * 纸签的装饰线：淡外缘 + ~10dp 细装饰内框 + 对角两处 L 角饰。
 */
@Composable
private fun FortunePaperLines(modifier: Modifier) {
    Canvas(modifier) {
        // 淡外缘
        drawRect(
            color = FortuneOrnament.copy(alpha = 0.38f),
            style = Stroke(Dp(0.7f).toPx()),
        )
        // ~10dp 细装饰边框
        val inset = 10.dp.toPx()
        // Below 20dp per side, this size goes negative.
        drawRect(
            color = FortuneOrnament.copy(alpha = 0.35f),
            topLeft = Offset(inset, inset),
            size = Size(size.width - inset * 2, size.height - inset * 2),
            style = Stroke(Dp(0.6f).toPx()),
        )
        // 左上、右下两角的 L 角饰，朝内延伸
        val c = 6.dp.toPx()
        // Arms run from 6dp to 19dp along each edge, crossing the 10dp inner frame.
        val len = 13.dp.toPx()
        val corners = listOf(
            Offset(c, c),
            Offset(size.width - c, size.height - c),
        )
        for (p in corners) {
            // One sign serves both axes because both corners lie on the main diagonal: top-left
            // arms run right and down, bottom-right arms run left and up, so both point inward.
            val dxSign = if (p.x < size.width / 2) 1 else -1
            drawLine(
                color = FortuneOrnament.copy(alpha = 0.70f),
                start = p, end = p + Offset(len * dxSign, 0f),
                strokeWidth = Dp(0.8f).toPx(),
            )
            drawLine(
                color = FortuneOrnament.copy(alpha = 0.70f),
                start = p, end = p + Offset(0f, len * dxSign),
                strokeWidth = Dp(0.8f).toPx(),
            )
        }
    }
}
