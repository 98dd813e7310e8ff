/*
 * Draws small line icons on a Compose Canvas from paths that are hand-built on a 24 by 24 unit
 * grid with y growing downward. SharedAppIconView caches a draw lambda for the icon and colour. At
 * draw time the lambda scales the grid to the canvas, asks vectorPath for the icon's outline, and
 * either fills it or strokes it with a 1.8-unit round pen. vectorPath is stateless: it builds a
 * new Path from one `when` branch per icon and shares nothing with the view beyond the returned
 * Path.
 */
package com.garnonex.baize.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garnonex.baize.ui.theme.ink

/**
 * Draws one icon into a Canvas sized to `size`. That size is applied after the caller's modifier,
 * and `color` defaults to the theme's ink.
 */
@Composable
fun SharedAppIconView(
    icon: SharedAppIcon,
    color: Color = ink,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier
) {
    // The lambda is re-created only when icon or colour changes. Canvas size is not a key because
    // the scale is read from `this.size` at draw time. `this.size` is DrawScope's pixel Size, not
    // the Dp parameter of the same name, which it shadows.
    val drawScope: DrawScope.() -> Unit = remember(icon, color) {
        {
            // Paths are authored on a 24x24 grid; scale them to the canvas.
            val scale = minOf(this.size.width, this.size.height) / 24f
            // The pivot at Offset.Zero keeps the grid's origin at the canvas's top-left. The
            // stroke is drawn inside the transform, so its width scales too. For example, 24.dp at
            // density 3 gives 72 px, a scale of 3, and a 5.4 px pen. On a non-square canvas the
            // shorter side sets the scale, and the spare space stays on the right or bottom.
            withTransform({ scale(scale, scale, Offset.Zero) }) {
                // Only these two icons are filled, using the default fill style; every other icon
                // is stroked. Their paths are single solid silhouettes, while most other icons
                // contain open subpaths that a fill would bridge with straight edges. A new solid
                // icon has to be added to this set.
                if (icon in setOf(SharedAppIcon.More, SharedAppIcon.HomeSelected)) {
                    // vectorPath runs on every draw pass, so the Path is rebuilt each time rather
                    // than cached with the lambda.
                    drawPath(path = vectorPath(icon), color = color)
                } else {
                    // Round caps extend each open end by half the pen width, 0.9 units. That turns
                    // the very short segments in About and MoodCloud into visible dots about 1.8
                    // units across.
                    drawPath(
                        path = vectorPath(icon),
                        color = color,
                        style = Stroke(width = 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                    )
                }
            }
        }
    }
    Canvas(modifier = modifier.size(size), onDraw = drawScope)
}

/**
 * Each branch appends subpaths in grid units. A moveTo starts a new open subpath, and close()
 * joins only the current subpath back to its latest moveTo, so strokes between separate pieces
 * never appear.
 */
private fun vectorPath(icon: SharedAppIcon): Path = Path().apply {
    when (icon) {
        // The roof line spans x 3 to 21, wider than the walls at x 5 and 19, which leaves eaves.
        // The walls form one subpath that dips to a door opening between x 10 and 14, rising to y
        // 15.
        SharedAppIcon.Home -> {
            moveTo(3f, 10.5f); lineTo(10.6f, 4.0f)
            quadraticBezierTo(12f, 2.8f, 13.4f, 4.0f)
            lineTo(21f, 10.5f)
            moveTo(5f, 9.5f); lineTo(5f, 19.0f)
            quadraticBezierTo(5f, 21f, 7f, 21f)
            lineTo(10f, 21f); lineTo(10f, 15f); lineTo(14f, 15f)
            lineTo(14f, 21f)
            lineTo(17f, 21f)
            quadraticBezierTo(19f, 21f, 19f, 19.0f)
            lineTo(19f, 9.5f)
        }
        // Two page curves meet at the spine at x 12. close() draws the left edge from (3.5, 19)
        // back up to (3.5, 5.5), and the last segment draws the spine itself.
        SharedAppIcon.Diary -> {
            moveTo(3.5f, 5.5f)
            quadraticBezierTo(8f, 4.2f, 12f, 7f)
            quadraticBezierTo(16f, 4.2f, 20.5f, 5.5f)
            lineTo(20.5f, 19.0f)
            quadraticBezierTo(16f, 17.7f, 12f, 20.5f)
            quadraticBezierTo(8f, 17.7f, 3.5f, 19.0f)
            close()
            moveTo(12f, 7f); lineTo(12f, 20.5f)
        }
        // The four cubics form a circle of radius 3.5 centred at (12, 8). The control offset
        // 1.932997 is 3.5 times the usual 0.5523 factor for approximating a quarter circle with
        // one cubic. The shoulder subpath stays open along y 20.
        SharedAppIcon.Profile -> {
            moveTo(15.5f, 8f)
            cubicTo(15.5f, 9.932997f, 13.932997f, 11.5f, 12f, 11.5f)
            cubicTo(10.067003f, 11.5f, 8.5f, 9.932997f, 8.5f, 8f)
            cubicTo(8.5f, 6.0670033f, 10.067003f, 4.5f, 12f, 4.5f)
            cubicTo(13.932997f, 4.5f, 15.5f, 6.0670033f, 15.5f, 8f)
            close()
            moveTo(4.5f, 20.0f); lineTo(4.5f, 18.0f)
            quadraticBezierTo(4.5f, 13.5f, 12f, 13.5f)
            quadraticBezierTo(19.5f, 13.5f, 19.5f, 18.0f)
            lineTo(19.5f, 20.0f)
        }
        // The top corners and the bottom-right corner use radius 3, each drawn as a quadratic
        // whose control point sits at the square corner. The tail drops to (5, 21) before the
        // outline returns up the left side.
        SharedAppIcon.Dialogue -> {
            moveTo(6f, 4.5f); lineTo(18.0f, 4.5f)
            quadraticBezierTo(21f, 4.5f, 21f, 7.5f)
            lineTo(21f, 14.5f)
            quadraticBezierTo(21f, 17.5f, 18.0f, 17.5f)
            lineTo(10f, 17.5f); lineTo(5f, 21f); lineTo(5f, 17.3f)
            quadraticBezierTo(3f, 16.8f, 3f, 14.5f); lineTo(3f, 7.5f)
            quadraticBezierTo(3f, 4.5f, 6f, 4.5f)
            close()
        }
        // The closed cover has a rounded left edge. The spine line at x 7.5 stops at y 17.5. The
        // page-block line at y 16.5 starts with a curve off the left edge, and two shorter text
        // lines sit near the top.
        SharedAppIcon.Memory -> {
            moveTo(7f, 3.5f); lineTo(19.5f, 3.5f); lineTo(19.5f, 20.5f); lineTo(7f, 20.5f)
            quadraticBezierTo(4.5f, 20.5f, 4.5f, 18.0f); lineTo(4.5f, 6.0f)
            quadraticBezierTo(4.5f, 3.5f, 7f, 3.5f)
            close()
            moveTo(7.5f, 3.5f); lineTo(7.5f, 17.5f)
            moveTo(4.5f, 18.0f); quadraticBezierTo(4.5f, 16.5f, 7f, 16.5f); lineTo(19.5f, 16.5f)
            moveTo(10.5f, 7f); lineTo(16.5f, 7f)
            moveTo(10.5f, 10f); lineTo(15f, 10f)
        }
        // Four circles of radius 2.05 arc above a closed pad built from seven quadratics. The
        // control offset 1.132184 is 2.05 times 0.5523.
        SharedAppIcon.Device -> {
            moveTo(7.75f, 7.5f)
            cubicTo(7.75f, 8.632184f, 6.832184f, 9.55f, 5.7f, 9.55f)
            cubicTo(4.5678163f, 9.55f, 3.65f, 8.632184f, 3.65f, 7.5f)
            cubicTo(3.65f, 6.3678164f, 4.5678163f, 5.45f, 5.7f, 5.45f)
            cubicTo(6.832184f, 5.45f, 7.75f, 6.3678164f, 7.75f, 7.5f)
            close()
            moveTo(12.15f, 4.7f)
            cubicTo(12.15f, 5.832184f, 11.232184f, 6.75f, 10.1f, 6.75f)
            cubicTo(8.967816f, 6.75f, 8.05f, 5.832184f, 8.05f, 4.7f)
            cubicTo(8.05f, 3.5678163f, 8.967816f, 2.65f, 10.1f, 2.65f)
            cubicTo(11.232184f, 2.65f, 12.15f, 3.5678163f, 12.15f, 4.7f)
            close()
            moveTo(17.15f, 4.7f)
            cubicTo(17.15f, 5.832184f, 16.232183f, 6.75f, 15.1f, 6.75f)
            cubicTo(13.967816f, 6.75f, 13.05f, 5.832184f, 13.05f, 4.7f)
            cubicTo(13.05f, 3.5678163f, 13.967816f, 2.65f, 15.1f, 2.65f)
            cubicTo(16.232183f, 2.65f, 17.15f, 3.5678163f, 17.15f, 4.7f)
            close()
            moveTo(21.15f, 8.5f)
            cubicTo(21.15f, 9.632184f, 20.232183f, 10.55f, 19.1f, 10.55f)
            cubicTo(17.967815f, 10.55f, 17.05f, 9.632184f, 17.05f, 8.5f)
            cubicTo(17.05f, 7.3678164f, 17.967815f, 6.45f, 19.1f, 6.45f)
            cubicTo(20.232183f, 6.45f, 21.15f, 7.3678164f, 21.15f, 8.5f)
            close()
            moveTo(6f, 14.0f)
            quadraticBezierTo(8f, 12f, 9f, 10.5f)
            quadraticBezierTo(11.5f, 8f, 14f, 10.5f)
            quadraticBezierTo(15.5f, 12.2f, 17.8f, 14.5f)
            quadraticBezierTo(21f, 18.8f, 17f, 20f)
            quadraticBezierTo(14.8f, 20.5f, 12f, 19f)
            quadraticBezierTo(9.2f, 20.5f, 7f, 20f)
            quadraticBezierTo(3.5f, 19f, 6f, 14f)
            close()
        }
        // The crown outline peaks at (4, 8), (12, 5) and (20, 8), and a separate base line runs at
        // y 21. Balls of radius 1 sit above each peak. Being made of corner-controlled quadratics,
        // they are slightly square: each curve's midpoint lies about 1.06 units from its centre
        // instead of 1.
        SharedAppIcon.Membership -> {
            moveTo(4f, 8f); lineTo(7.5f, 12f); lineTo(12f, 5f); lineTo(16.5f, 12f)
            lineTo(20f, 8f); lineTo(18f, 18f); lineTo(6f, 18f)
            close()
            moveTo(6.5f, 21f); lineTo(17.5f, 21f)
            moveTo(3f, 5.5f); quadraticBezierTo(3f, 4.5f, 4f, 4.5f); quadraticBezierTo(5f, 4.5f, 5f, 5.5f); quadraticBezierTo(5f, 6.5f, 4f, 6.5f); quadraticBezierTo(3f, 6.5f, 3f, 5.5f)
            close()
            moveTo(11f, 3.0f); quadraticBezierTo(11f, 2.0f, 12f, 2.0f); quadraticBezierTo(13f, 2.0f, 13f, 3.0f); quadraticBezierTo(13f, 4.0f, 12f, 4.0f); quadraticBezierTo(11f, 4.0f, 11f, 3.0f)
            close()
            moveTo(19f, 5.5f); quadraticBezierTo(19f, 4.5f, 20f, 4.5f); quadraticBezierTo(21f, 4.5f, 21f, 5.5f); quadraticBezierTo(21f, 6.5f, 20f, 6.5f); quadraticBezierTo(19f, 6.5f, 19f, 5.5f)
            close()
        }
        // The four-pointed star has tips at 3 and 21 on both axes. Its inner corners sit 2.7 units
        // from the centre on each axis, at 9.3 and 14.7.
        SharedAppIcon.Spirit -> {
            moveTo(12f, 3f); lineTo(14.7f, 9.3f); lineTo(21f, 12f); lineTo(14.7f, 14.7f)
            lineTo(12f, 21f); lineTo(9.3f, 14.7f); lineTo(3f, 12f); lineTo(9.3f, 9.3f)
            close()
        }
        // The hub is a circle of radius 3, where 1.656854 is 3 times 0.5523. The rim is one closed
        // polyline of 24 points reaching x 2 to 22 and y 3 to 22.
        SharedAppIcon.Settings -> {
            moveTo(15f, 12f)
            cubicTo(15f, 13.656854f, 13.656854f, 15f, 12f, 15f)
            cubicTo(10.343146f, 15f, 9f, 13.656854f, 9f, 12f)
            cubicTo(9f, 10.343146f, 10.343146f, 9f, 12f, 9f)
            cubicTo(13.656854f, 9f, 15f, 10.343146f, 15f, 12f)
            close()
            moveTo(9.5f, 3f); lineTo(14.5f, 3f); lineTo(15.1f, 5.5f); lineTo(17f, 6.6f)
            lineTo(19.5f, 5.9f); lineTo(22f, 10.1f); lineTo(20.1f, 12f); lineTo(20f, 14f)
            lineTo(21.6f, 16f); lineTo(19.1f, 20.1f); lineTo(16.6f, 19.4f); lineTo(14.8f, 20.4f)
            lineTo(14.3f, 22f); lineTo(9.7f, 22f); lineTo(9.2f, 20.4f); lineTo(7.4f, 19.4f)
            lineTo(4.9f, 20.1f); lineTo(2.4f, 16f); lineTo(4f, 14f); lineTo(3.9f, 12f)
            lineTo(2f, 10.1f); lineTo(4.5f, 5.9f); lineTo(7f, 6.6f); lineTo(8.9f, 5.5f)
            close()
        }
        // The band rises from (4, 14), arches over to (20, 17) and curves down to the mic at (15,
        // 21). The final segment extends that mic line to x 12. Each ear cup is 4 units wide and 7
        // tall, with corners of radius 1.6.
        SharedAppIcon.Support -> {
            moveTo(4f, 14f); lineTo(4f, 11f)
            quadraticBezierTo(4f, 3.5f, 12f, 3.5f); quadraticBezierTo(20f, 3.5f, 20f, 11f); lineTo(20f, 17f)
            quadraticBezierTo(20f, 21f, 15f, 21f)
            moveTo(4.1f, 11f); lineTo(4.9f, 11f); quadraticBezierTo(6.5f, 11f, 6.5f, 12.6f); lineTo(6.5f, 16.4f)
            quadraticBezierTo(6.5f, 18f, 4.9f, 18f); lineTo(4.1f, 18f); quadraticBezierTo(2.5f, 18f, 2.5f, 16.4f); lineTo(2.5f, 12.6f)
            quadraticBezierTo(2.5f, 11f, 4.1f, 11f)
            close()
            moveTo(19.1f, 11f); lineTo(19.9f, 11f); quadraticBezierTo(21.5f, 11f, 21.5f, 12.6f); lineTo(21.5f, 16.4f)
            quadraticBezierTo(21.5f, 18f, 19.9f, 18f); lineTo(19.1f, 18f); quadraticBezierTo(17.5f, 18f, 17.5f, 16.4f); lineTo(17.5f, 12.6f)
            quadraticBezierTo(17.5f, 11f, 19.1f, 11f)
            close()
            moveTo(12f, 21f); lineTo(15f, 21f)
        }
        // The shield narrows to a point at (12, 22). The tick inside it is left open, so the
        // stroke shows its two ends.
        SharedAppIcon.Privacy -> {
            moveTo(12f, 3f); lineTo(20f, 6f); lineTo(19f, 14f)
            quadraticBezierTo(18f, 19f, 12f, 22f)
            quadraticBezierTo(6f, 19f, 5f, 14f)
            lineTo(4f, 6f)
            close()
            moveTo(8.5f, 12f); lineTo(11f, 14.5f); lineTo(15.7f, 9.8f)
        }
        // The circle has radius 9, with 4.970564 being about 9 times 0.5523. The stem runs from y
        // 11 to 17, and the 0.2-long segment at y 7 shows only as a round-capped dot.
        SharedAppIcon.About -> {
            moveTo(21f, 12f)
            cubicTo(21f, 16.970564f, 16.970564f, 21f, 12f, 21f)
            cubicTo(7.029437f, 21f, 3f, 16.970564f, 3f, 12f)
            cubicTo(3f, 7.029437f, 7.029437f, 3f, 12f, 3f)
            cubicTo(16.970564f, 3f, 21f, 7.029437f, 21f, 12f)
            close()
            moveTo(12f, 11f); lineTo(12f, 17f)
            moveTo(12f, 7f); lineTo(12f, 7.2f)
        }
        SharedAppIcon.ChevronRight -> { moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f) }
        SharedAppIcon.ChevronDown -> { moveTo(5f, 9f); lineTo(12f, 16f); lineTo(19f, 9f) }
        // The page has corners of radius 2. Two ring lines at x 7 and 17 cross its top edge, a
        // header line runs at y 10, and a tick sits below it.
        SharedAppIcon.CheckIn -> {
            moveTo(5.5f, 5f); lineTo(18.5f, 5f); quadraticBezierTo(20.5f, 5f, 20.5f, 7f); lineTo(20.5f, 19f); quadraticBezierTo(20.5f, 21f, 18.5f, 21f); lineTo(5.5f, 21f); quadraticBezierTo(3.5f, 21f, 3.5f, 19f); lineTo(3.5f, 7f); quadraticBezierTo(3.5f, 5f, 5.5f, 5f); close()
            moveTo(7f, 3f); lineTo(7f, 7f); moveTo(17f, 3f); lineTo(17f, 7f); moveTo(3.5f, 10f); lineTo(20.5f, 10f)
            moveTo(8f, 15f); lineTo(11f, 18f); lineTo(16f, 13f)
        }
        // The box top sits at y 8, and three sticks fan up from it to y 3, 2.5 and 3. Two lines
        // inside, at y 12 and 16, are left open.
        SharedAppIcon.Fortune -> {
            moveTo(7f, 8f); lineTo(17f, 8f); quadraticBezierTo(19f, 8f, 19f, 10f); lineTo(19f, 19f); quadraticBezierTo(19f, 21f, 17f, 21f); lineTo(7f, 21f); quadraticBezierTo(5f, 21f, 5f, 19f); lineTo(5f, 10f); quadraticBezierTo(5f, 8f, 7f, 8f); close()
            moveTo(8f, 8f); lineTo(7f, 3f); moveTo(12f, 8f); lineTo(12f, 2.5f); moveTo(16f, 8f); lineTo(17f, 3f); moveTo(9f, 12f); lineTo(15f, 12f); moveTo(9f, 16f); lineTo(13f, 16f)
        }
        SharedAppIcon.Check -> { moveTo(4f, 12f); lineTo(9f, 17f); lineTo(20f, 6f) }
        SharedAppIcon.Plus -> { moveTo(12f, 4f); lineTo(12f, 20f); moveTo(4f, 12f); lineTo(20f, 12f) }
        SharedAppIcon.Back -> { moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f) }
        // The receipt's bottom edge zigzags between y 21 and 19.5 in steps of about 2.3 to 2.4
        // units. close() then runs the left edge back up to (5, 3).
        SharedAppIcon.Orders -> {
            moveTo(5f, 3f); lineTo(19f, 3f); lineTo(19f, 21f); lineTo(16.7f, 19.5f); lineTo(14.4f, 21f)
            lineTo(12f, 19.5f); lineTo(9.6f, 21f); lineTo(7.3f, 19.5f); lineTo(5f, 21f); close()
            moveTo(8f, 8f); lineTo(16f, 8f); moveTo(8f, 12f); lineTo(16f, 12f); moveTo(8f, 16f); lineTo(12f, 16f)
        }
        // The bracket is open on its right side. The arrow shaft runs from x 9 to 21, and its head
        // spans y 8 to 16.
        SharedAppIcon.Logout -> {
            moveTo(10f, 4f); lineTo(5f, 4f); quadraticBezierTo(3f, 4f, 3f, 6f); lineTo(3f, 18f); quadraticBezierTo(3f, 20f, 5f, 20f); lineTo(10f, 20f)
            moveTo(9f, 12f); lineTo(21f, 12f); moveTo(17f, 8f); lineTo(21f, 12f); lineTo(17f, 16f)
        }
        SharedAppIcon.Close -> { moveTo(6f, 6f); lineTo(18f, 18f); moveTo(18f, 6f); lineTo(6f, 18f) }
        // The board outline leaves a gap at the top between x 8 and 16 where the clip sits. The
        // clip is a separate closed rounded rectangle from y 2.5 to 6.5.
        SharedAppIcon.TaskGuide -> {
            moveTo(8f, 4.5f); lineTo(6.5f, 4.5f); quadraticBezierTo(4.5f, 4.5f, 4.5f, 6.5f); lineTo(4.5f, 19f); quadraticBezierTo(4.5f, 21f, 6.5f, 21f); lineTo(17.5f, 21f); quadraticBezierTo(19.5f, 21f, 19.5f, 19f); lineTo(19.5f, 6.5f); quadraticBezierTo(19.5f, 4.5f, 17.5f, 4.5f); lineTo(16f, 4.5f)
            moveTo(9.5f, 2.5f); lineTo(14.5f, 2.5f); quadraticBezierTo(16f, 2.5f, 16f, 4f); lineTo(16f, 5f); quadraticBezierTo(16f, 6.5f, 14.5f, 6.5f); lineTo(9.5f, 6.5f); quadraticBezierTo(8f, 6.5f, 8f, 5f); lineTo(8f, 4f); quadraticBezierTo(8f, 2.5f, 9.5f, 2.5f); close()
            moveTo(7.5f, 11.5f); lineTo(9f, 13f); lineTo(11.5f, 10f); moveTo(14f, 11.5f); lineTo(16.5f, 11.5f); moveTo(8f, 17f); lineTo(10f, 17f); moveTo(13f, 17f); lineTo(16.5f, 17f)
        }
        // Three dots of radius 1.5 are centred at x 5, 12 and 19 on y 12. Their corner-controlled
        // quadratics reach about 1.59 units on the diagonals.
        SharedAppIcon.More -> {
            moveTo(3.5f, 12f); quadraticBezierTo(3.5f, 10.5f, 5f, 10.5f); quadraticBezierTo(6.5f, 10.5f, 6.5f, 12f); quadraticBezierTo(6.5f, 13.5f, 5f, 13.5f); quadraticBezierTo(3.5f, 13.5f, 3.5f, 12f); close()
            moveTo(10.5f, 12f); quadraticBezierTo(10.5f, 10.5f, 12f, 10.5f); quadraticBezierTo(13.5f, 10.5f, 13.5f, 12f); quadraticBezierTo(13.5f, 13.5f, 12f, 13.5f); quadraticBezierTo(10.5f, 13.5f, 10.5f, 12f); close()
            moveTo(17.5f, 12f); quadraticBezierTo(17.5f, 10.5f, 19f, 10.5f); quadraticBezierTo(20.5f, 10.5f, 20.5f, 12f); quadraticBezierTo(20.5f, 13.5f, 19f, 13.5f); quadraticBezierTo(17.5f, 13.5f, 17.5f, 12f); close()
        }
        // The whole house is a single closed outline, with the door cut in as a notch from x 9.8
        // to 14.2 up to y 15. Because the door is a notch rather than a separate subpath, the fill
        // leaves it empty. Small hooks at each end of the roof form the eaves.
        SharedAppIcon.HomeSelected -> {
            moveTo(2.8f, 10.3f); lineTo(10.5f, 3.6f); quadraticBezierTo(12f, 2.3f, 13.5f, 3.6f); lineTo(21.2f, 10.3f)
            quadraticBezierTo(22.2f, 11.2f, 21.3f, 12.1f); quadraticBezierTo(20.7f, 12.7f, 19.6f, 11.9f); lineTo(19.6f, 19f)
            quadraticBezierTo(19.6f, 21f, 17.6f, 21f); lineTo(14.2f, 21f); lineTo(14.2f, 15f); lineTo(9.8f, 15f); lineTo(9.8f, 21f); lineTo(6.4f, 21f)
            quadraticBezierTo(4.4f, 21f, 4.4f, 19f); lineTo(4.4f, 11.9f); quadraticBezierTo(3.3f, 12.7f, 2.7f, 12.1f); quadraticBezierTo(1.8f, 11.2f, 2.8f, 10.3f); close()
        }
        // Six cubics form the closed cloud. The eyes are 0.1-long segments that round caps turn
        // into dots. The mouth's quadratic dips to y 15.9 at its middle: 0.25 × 15.2 + 0.5 × 16.6
        // + 0.25 × 15.2.
        SharedAppIcon.MoodCloud -> {
            moveTo(6.7f, 18f)
            lineTo(17.4f, 18f)
            cubicTo(19.4f, 18f, 21f, 16.4f, 21f, 14.4f)
            cubicTo(21f, 12.6f, 19.6f, 11f, 17.8f, 10.8f)
            cubicTo(17.5f, 7.8f, 15.1f, 5.5f, 12.1f, 5.5f)
            cubicTo(9.3f, 5.5f, 7f, 7.5f, 6.6f, 10.2f)
            cubicTo(4.4f, 10.2f, 2.7f, 11.9f, 2.7f, 14.1f)
            cubicTo(2.7f, 16.3f, 4.5f, 18f, 6.7f, 18f)
            close()
            // Eyes
            moveTo(9f, 13.2f)
            lineTo(9.1f, 13.2f)
            moveTo(14.9f, 13.2f)
            lineTo(15f, 13.2f)
            // Mouth
            moveTo(10.2f, 15.2f)
            quadraticBezierTo(12f, 16.6f, 13.8f, 15.2f)
        }
        SharedAppIcon.Share2 -> {
            // Three nodes of radius 3 at (18, 5), (6, 12) and (18, 19), joined by two links that
            // stop at the node edges.
            moveTo(15f, 5f); quadraticBezierTo(15f, 2f, 18f, 2f); quadraticBezierTo(21f, 2f, 21f, 5f); quadraticBezierTo(21f, 8f, 18f, 8f); quadraticBezierTo(15f, 8f, 15f, 5f); close()
            moveTo(3f, 12f); quadraticBezierTo(3f, 9f, 6f, 9f); quadraticBezierTo(9f, 9f, 9f, 12f); quadraticBezierTo(9f, 15f, 6f, 15f); quadraticBezierTo(3f, 15f, 3f, 12f); close()
            moveTo(15f, 19f); quadraticBezierTo(15f, 16f, 18f, 16f); quadraticBezierTo(21f, 16f, 21f, 19f); quadraticBezierTo(21f, 22f, 18f, 22f); quadraticBezierTo(15f, 22f, 15f, 19f); close()
            // Each link starts and ends on a node's edge. For example, (8.6, 10.5) lies 3.0 units
            // from (6, 12), since 2.6² + 1.5² = 9.01.
            moveTo(8.6f, 10.5f); lineTo(15.4f, 6.5f); moveTo(8.6f, 13.5f); lineTo(15.4f, 17.5f)
        }
    }
}
