package com.garnonex.baize.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.R
import com.garnonex.baize.data.DailyFortuneResponse

private val FortuneSerif = FontFamily(Font(R.font.baize_fortune_serif))
private val FortunePaper = Color.White
internal val FortuneInk = com.garnonex.baize.ui.theme.ink
private val FortuneMuted = com.garnonex.baize.ui.theme.muted
internal val FortuneAccent = com.garnonex.baize.ui.theme.deepBlue
private val FortuneOrnament = Color(0xFF8B82C6)

// The fortune result paper: date header, title, message, seal and suggestion.
@Composable
private fun FortuneResultPaper(response: DailyFortuneResponse) {
    // Without a fortune nothing is drawn at all, not even the date header, so callers must render
    // any empty state themselves.
    val fortune = response.fortune ?: return
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(5.dp, RectangleShape, ambientColor = FortuneInk.copy(alpha = 0.06f), spotColor = FortuneInk.copy(alpha = 0.06f))
            .background(FortunePaper)
            .testTag("fortune-result"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Thin frame with corner brackets at the top-left and bottom-right corners.
        Canvas(modifier = Modifier.matchParentSize()) {
            drawRect(
                color = FortuneOrnament.copy(alpha = 0.38f),
                style = Stroke(width = 0.7.dp.toPx()),
            )
            // Each bracket reaches 6 + 13 = 19dp from the edge, which stays inside the 24dp
            // content padding, so the brackets never overlap text.
            val inset = 6.dp.toPx()
            val arm = 13.dp.toPx()
            listOf(Offset(inset, inset), Offset(size.width - inset, size.height - inset)).forEach { corner ->
                val direction = if (corner.x < size.width / 2f) 1f else -1f
                val color = FortuneOrnament.copy(alpha = 0.70f)
                drawLine(
                    color = color,
                    start = corner,
                    end = corner + Offset(direction * arm, 0f),
                    strokeWidth = 0.8.dp.toPx(),
                )
                drawLine(
                    color = color,
                    start = corner,
                    end = corner + Offset(0f, direction * arm),
                    strokeWidth = 0.8.dp.toPx(),
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Above 1.3x font scale the label and date are stacked instead of sharing a row, so a
            // long date cannot squeeze the label. Both branches keep the "fortune-date" tag so
            // tests find it either way.
            if (LocalDensity.current.fontScale > 1.3f) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("今日 · 山海来信", color = FortuneMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // A missing date shows as empty text, so the tagged node still exists.
                    Text(response.date ?: "", modifier = Modifier.testTag("fortune-date"), color = FortuneMuted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("今日 · 山海来信", color = FortuneMuted, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Text(response.date ?: "", modifier = Modifier.testTag("fortune-date"), color = FortuneMuted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
            // Null title, message and suggestion likewise render as empty text rather than
            // dropping the tagged element.
            Text(
                text = fortune.title ?: "",
                modifier = Modifier.testTag("fortune-title"),
                color = FortuneInk,
                fontSize = 28.sp,
                fontFamily = FortuneSerif,
                lineHeight = 39.sp,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The divider takes all width left over, which pushes the dot to the right end.
                HorizontalDivider(Modifier.weight(1f), thickness = 0.7.dp, color = FortuneOrnament.copy(alpha = 0.55f))
                Box(Modifier.size(4.dp).background(FortuneOrnament, CircleShape))
            }
            Text(
                text = fortune.message ?: "",
                modifier = Modifier.testTag("fortune-message"),
                color = FortuneInk,
                fontSize = 18.sp,
                lineHeight = 29.sp,
            )
            // The seal is aligned to the end of the column, under the message's right edge.
            Box(Modifier.align(Alignment.End)) { FortuneSeal("伴你", 48.dp) }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(FortuneAccent.copy(alpha = 0.07f), RoundedCornerShape(12.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("今日小行动", color = FortuneAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    text = fortune.suggestion ?: "",
                    modifier = Modifier.testTag("fortune-suggestion"),
                    color = FortuneInk,
                    fontSize = 17.sp,
                    lineHeight = 28.sp,
                )
            }
        }
    }
}
