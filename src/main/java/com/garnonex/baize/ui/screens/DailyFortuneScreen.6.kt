package com.garnonex.baize.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.garnonex.baize.R

private val FortuneSerif = FontFamily(Font(R.font.baize_fortune_serif))
private val FortuneOrnament = Color(0xFF8B82C6)

/** 朱印——双圈描边、略微倾斜，中央为印文；对无障碍服务隐藏。 */
@Composable
private fun FortuneSeal(text: String, size: Dp) {
    val d = LocalDensity.current
    Box(
        modifier = Modifier
            .size(size)
            .graphicsLayer { rotationZ = -8f }
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.matchParentSize()) {
            drawCircle(FortuneOrnament.copy(alpha = 0.8f), style = Stroke(width = 0.8.dp.toPx()))
            // this.size is the canvas size, not the size parameter. The inner ring sits 3dp inside
            // the outer one, whose default radius is half the smaller side.
            drawCircle(
                FortuneOrnament.copy(alpha = 0.4f),
                radius = this.size.minDimension / 2 - 3.dp.toPx(),
                style = Stroke(width = 0.5.dp.toPx()),
            )
        }
        // Font size is 37% of the seal, and Dp.toSp cancels the user's font scale, so the glyph
        // stays fitted inside the rings: a 40dp seal gets 14.8dp text at any scale.
        Text(
            text = text,
            color = FortuneOrnament,
            fontSize = with(d) { (size * 0.37f).toSp() },
            fontFamily = FortuneSerif,
        )
    }
}
