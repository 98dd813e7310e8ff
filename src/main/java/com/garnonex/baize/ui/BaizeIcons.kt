/*
 * Draws the app's line icons with a Compose Canvas on a 24-unit grid that is scaled to the
 * requested size. The public BaizeIcon maps a SemanticIconId to a BaizeIconSymbol and forwards to
 * the internal BaizeIcon. That overload attaches a content description only for non-blank text,
 * hands NewUserTask to SharedAppIconView, and otherwise strokes the chosen symbol. The private
 * DrawScope helpers multiply every grid coordinate by one shared scale, so all shapes in an icon
 * share one stroke width and round caps. WifiSignalIcon repeats the Wi-Fi arcs but fades those
 * above the measured signal level.
 */
package com.garnonex.baize.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Forwards every argument unchanged after mapping semanticId through toBaizeIconSymbol, so that
 * mapping alone decides which branch of the internal overload draws.
 */
@Composable
fun BaizeIcon(
    semanticId: SemanticIconId,
    description: String? = null,
    color: Color,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier
) {
    BaizeIcon(
        symbol = semanticId.toBaizeIconSymbol(),
        description = description,
        color = color,
        size = size,
        modifier = modifier
    )
}

/**
 * Wi-Fi arcs for a scanned network; level is its RSSI in dBm. Arcs above the signal strength are
 * drawn faint: -60 and stronger lights all three, -70 two, -80 one, anything weaker none.
 */
@Composable
fun WifiSignalIcon(
    level: Int,
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
) {
    // Worked example: level -65 fails the first test but passes -65 >= -70, so lit is 2. The two
    // inner arcs take the full tint and the outer arc is faded.
    val lit = when {
        level >= -60 -> 3
        level >= -70 -> 2
        level >= -80 -> 1
        else -> 0
    }
    // The caller's modifier comes first and the fixed size is added after it.
    Canvas(modifier = modifier.size(size)) {
        // Using minDimension keeps the drawing square on a non-square canvas. A 48px canvas gives
        // scale 2, so grid point 12 lands at 24px.
        val scale = this.size.minDimension / 24f
        // The width is 1.9 grid units, so strokes thicken and thin with the icon size.
        val stroke = Stroke(width = scale * 1.9f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // The same arcs as BaizeIconSymbol.Wifi, innermost first.
        listOf(
            floatArrayOf(10f, 16f, 12f, 14.5f, 14f, 16f),
            floatArrayOf(6.5f, 12.5f, 12f, 8f, 17.5f, 12.5f),
            floatArrayOf(3f, 9f, 12f, 1.5f, 21f, 9f),
        ).forEachIndexed { index, values ->
            val path = Path().apply {
                // Each array holds start x and y, then the control point x and y, then the end x
                // and y, all in grid units.
                moveTo(values[0] * scale, values[1] * scale)
                quadraticBezierTo(values[2] * scale, values[3] * scale, values[4] * scale, values[5] * scale)
            }
            // Because the arcs are listed innermost first, index < lit lights arcs from the centre
            // outward. With lit 1 only index 0 is at full tint, and the others use alpha 0.28.
            drawPath(path, if (index < lit) tint else tint.copy(alpha = 0.28f), style = stroke)
        }
        // The base dot is always drawn at full tint, even when lit is 0.
        drawCircleAt(12f, 19.5f, 0.9f, true, scale, tint, stroke)
    }
}

/**
 * Passes a null description, so the internal overload adds no semantics and the icon has no
 * content description.
 */
@Composable
internal fun BaizeDecorativeIcon(
    symbol: BaizeIconSymbol,
    color: Color,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier
) {
    BaizeIcon(
        symbol = symbol,
        description = null,
        color = color,
        size = size,
        modifier = modifier
    )
}

@Composable
internal fun BaizeIcon(
    symbol: BaizeIconSymbol,
    description: String? = null,
    color: Color,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier
) {
    // A null, empty or whitespace-only description is treated as absent, so "  " adds no content
    // description.
    val semanticDescription = description?.takeIf { it.isNotBlank() }
    val semanticModifier = if (semanticDescription != null) {
        modifier.semantics {
            contentDescription = semanticDescription
        }
    } else {
        modifier
    }

    // NewUserTask is drawn by SharedAppIconView rather than the canvas. It still receives
    // semanticModifier, so any description applies, and the early return skips the canvas
    // entirely.
    if (symbol == BaizeIconSymbol.NewUserTask) {
        SharedAppIconView(
            icon = SharedAppIcon.TaskGuide,
            color = color,
            size = size,
            modifier = semanticModifier
        )
        return
    }

    // Size is chained after the semantics modifier, so the description and the fixed size both
    // apply to the same node.
    Canvas(modifier = semanticModifier.size(size)) {
        // Icon coordinates are laid out on a 24x24 grid and scaled to the canvas.
        val scale = this.size.minDimension / 24f
        // One Stroke is built per draw and shared by every outlined shape below. Shapes passed
        // Fill ignore it.
        val stroke = Stroke(
            width = scale * 1.9f,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )

        when (symbol) {
            BaizeIconSymbol.Home -> {
                // The body spans x 5 to 19 and y 9 to 19, the roof rises to an apex at (12, 5),
                // and two filled dots sit above a small downward vee.
                drawRoundedAt(5f, 9f, 14f, 10f, 4f, scale, color, stroke)
                drawPolyline(color, stroke, scale, 6f to 10f, 12f to 5f, 18f to 10f)
                drawCircleAt(9f, 14f, 1.1f, true, scale, color, stroke)
                drawCircleAt(15f, 14f, 1.1f, true, scale, color, stroke)
                drawPolyline(color, stroke, scale, 10f to 17f, 12f to 18f, 14f to 17f)
            }

            // Diary and Memory share one drawing: two pages with curved top and bottom edges meet
            // at a spine at x = 12.
            BaizeIconSymbol.Diary,
            BaizeIconSymbol.Memory -> {
                // Only an alias of the shared stroke, not a separate style.
                val scaled = stroke
                val bubble = Path().apply {
                    moveTo(4f * scale, 6f * scale)
                    cubicTo(7f * scale, 5f * scale, 9f * scale, 6f * scale, 12f * scale, 8f * scale)
                    cubicTo(15f * scale, 6f * scale, 17f * scale, 5f * scale, 20f * scale, 6f * scale)
                    lineTo(20f * scale, 18f * scale)
                    cubicTo(17f * scale, 17f * scale, 15f * scale, 18f * scale, 12f * scale, 20f * scale)
                    cubicTo(9f * scale, 18f * scale, 7f * scale, 17f * scale, 4f * scale, 18f * scale)
                    close()
                }
                drawPath(bubble, color, style = scaled)
                // The spine runs from the top join (12, 8) to the bottom join (12, 20) of the
                // outline.
                drawPolyline(color, stroke, scale, 12f to 8f, 12f to 20f)
            }

            BaizeIconSymbol.Profile -> {
                // An outline ring of radius 8 holds two filled eyes and a mouth vee. Two small
                // peaks above y 6.5 sit near its top edge.
                drawCircleAt(12f, 12f, 8f, false, scale, color, stroke)
                drawCircleAt(9f, 11f, 1.2f, true, scale, color, stroke)
                drawCircleAt(15f, 11f, 1.2f, true, scale, color, stroke)
                drawPolyline(color, stroke, scale, 9f to 15f, 12f to 16.5f, 15f to 15f)
                drawPolyline(color, stroke, scale, 7f to 6.5f, 8f to 4.5f, 9.5f to 6.5f)
                drawPolyline(color, stroke, scale, 14.5f to 6.5f, 16f to 4.5f, 17f to 6.5f)
            }

            BaizeIconSymbol.Device -> {
                // The body is 12 by 16 units with a filled dot near the bottom and two stacked
                // chevrons pointing up.
                drawRoundedAt(6f, 4f, 12f, 16f, 3f, scale, color, stroke)
                drawCircleAt(12f, 16.5f, 0.8f, true, scale, color, stroke)
                drawPolyline(color, stroke, scale, 9f to 8f, 12f to 6.5f, 15f to 8f)
                drawPolyline(color, stroke, scale, 9f to 11f, 12f to 9.5f, 15f to 11f)
            }

            BaizeIconSymbol.Settings -> {
                // A hub of radius 3.2 surrounded by eight short spokes. The straight spokes run
                // from 5.9 to 8.2 units out from the centre, and the diagonal ones cover a similar
                // span.
                drawCircleAt(12f, 12f, 3.2f, false, scale, color, stroke)
                drawPolyline(color, stroke, scale, 12f to 3.8f, 12f to 6.1f)
                drawPolyline(color, stroke, scale, 12f to 17.9f, 12f to 20.2f)
                drawPolyline(color, stroke, scale, 3.8f to 12f, 6.1f to 12f)
                drawPolyline(color, stroke, scale, 17.9f to 12f, 20.2f to 12f)
                drawPolyline(color, stroke, scale, 6.2f to 6.2f, 7.8f to 7.8f)
                drawPolyline(color, stroke, scale, 16.2f to 16.2f, 17.8f to 17.8f)
                drawPolyline(color, stroke, scale, 17.8f to 6.2f, 16.2f to 7.8f)
                drawPolyline(color, stroke, scale, 7.8f to 16.2f, 6.2f to 17.8f)
            }

            BaizeIconSymbol.Ota -> {
                // Compose measures angles clockwise from three o'clock. Starting at -50 and
                // sweeping 285 degrees leaves a 75-degree gap in the upper right, where the
                // arrowhead at (20, 5.5) sits. An upward arrow from y 16 to y 8 is drawn inside.
                drawArc(
                    color = color,
                    startAngle = -50f,
                    sweepAngle = 285f,
                    useCenter = false,
                    topLeft = pointAt(4f, 4f, scale),
                    size = Size(16f * scale, 16f * scale),
                    style = stroke
                )
                drawPolyline(color, stroke, scale, 17.2f to 4.8f, 20f to 5.5f, 19.2f to 8.3f)
                drawPolyline(color, stroke, scale, 12f to 16f, 12f to 8f)
                drawPolyline(color, stroke, scale, 8.8f to 11.2f, 12f to 8f, 15.2f to 11.2f)
            }

            BaizeIconSymbol.Developer -> {
                drawRoundedAt(3.5f, 5f, 17f, 14f, 3f, scale, color, stroke)
                drawPolyline(color, stroke, scale, 8f to 10f, 5.8f to 12f, 8f to 14f)
                drawPolyline(color, stroke, scale, 10.5f to 15f, 15.5f to 15f)
                drawCircleAt(7f, 8f, 0.55f, true, scale, color, stroke)
                drawCircleAt(9f, 8f, 0.55f, true, scale, color, stroke)
            }

            BaizeIconSymbol.Privacy -> {
                // A shield outline pointed at (12, 20.5), with two cubic sides and a flat-sided
                // top from x 5 to 19. A small rounded rectangle is drawn inside it.
                drawPath(
                    path = Path().apply {
                        moveTo(12f * scale, 3.5f * scale)
                        lineTo(19f * scale, 6.5f * scale)
                        lineTo(18f * scale, 13.2f * scale)
                        cubicTo(17f * scale, 17.3f * scale, 14.2f * scale, 19.6f * scale, 12f * scale, 20.5f * scale)
                        cubicTo(9.8f * scale, 19.6f * scale, 7f * scale, 17.3f * scale, 6f * scale, 13.2f * scale)
                        lineTo(5f * scale, 6.5f * scale)
                        close()
                    },
                    color = color,
                    style = stroke
                )
                drawRoundedAt(8.5f, 11f, 7f, 5.5f, 1.6f, scale, color, stroke)
            }

            BaizeIconSymbol.Refresh -> {
                // Same pattern as Ota on a 15-unit box from 4.5 to 19.5. The 290-degree sweep
                // leaves a 70-degree gap for the arrowhead.
                drawArc(
                    color = color,
                    startAngle = -50f,
                    sweepAngle = 290f,
                    useCenter = false,
                    topLeft = pointAt(4.5f, 4.5f, scale),
                    size = Size(15f * scale, 15f * scale),
                    style = stroke
                )
                drawPolyline(color, stroke, scale, 17.5f to 4.8f, 20f to 5.2f, 19.2f to 7.8f)
            }

            BaizeIconSymbol.Add -> {
                drawPolyline(color, stroke, scale, 12f to 5f, 12f to 19f)
                drawPolyline(color, stroke, scale, 5f to 12f, 19f to 12f)
            }

            BaizeIconSymbol.Menu -> {
                drawPolyline(color, stroke, scale, 5f to 7f, 19f to 7f)
                drawPolyline(color, stroke, scale, 5f to 12f, 19f to 12f)
                drawPolyline(color, stroke, scale, 5f to 17f, 19f to 17f)
            }

            BaizeIconSymbol.Close -> {
                drawPolyline(color, stroke, scale, 6f to 6f, 18f to 18f)
                drawPolyline(color, stroke, scale, 18f to 6f, 6f to 18f)
            }

            BaizeIconSymbol.ChevronDown -> {
                drawPolyline(color, stroke, scale, 6f to 9f, 12f to 15f, 18f to 9f)
            }

            BaizeIconSymbol.ChevronRight -> {
                drawPolyline(color, stroke, scale, 9f to 5f, 15f to 12f, 9f to 19f)
            }

            BaizeIconSymbol.Back -> {
                drawPolyline(color, stroke, scale, 15f to 5f, 8f to 12f, 15f to 19f)
            }

            BaizeIconSymbol.Wifi -> {
                // These are the same curves as in WifiSignalIcon but outermost first. The order
                // has no visible effect here because every arc uses the same colour.
                val paths = listOf(
                    floatArrayOf(3f, 9f, 12f, 1.5f, 21f, 9f),
                    floatArrayOf(6.5f, 12.5f, 12f, 8f, 17.5f, 12.5f),
                    floatArrayOf(10f, 16f, 12f, 14.5f, 14f, 16f)
                )
                paths.forEach { values ->
                    val path = Path().apply {
                        moveTo(values[0] * scale, values[1] * scale)
                        quadraticBezierTo(
                            values[2] * scale,
                            values[3] * scale,
                            values[4] * scale,
                            values[5] * scale
                        )
                    }
                    drawPath(path, color, style = stroke)
                }
                drawCircleAt(12f, 19.5f, 0.9f, true, scale, color, stroke)
            }

            BaizeIconSymbol.Link -> {
                // Two 8 by 6 pills touch at x = 12, and a bar from 9 to 15 crosses that joint.
                drawRoundedAt(4f, 9f, 8f, 6f, 3f, scale, color, stroke)
                drawRoundedAt(12f, 9f, 8f, 6f, 3f, scale, color, stroke)
                drawPolyline(color, stroke, scale, 9f to 12f, 15f to 12f)
            }

            BaizeIconSymbol.Battery -> {
                drawRoundedAt(3.5f, 7f, 16f, 10f, 2f, scale, color, stroke)
                // The terminal is an open three-segment bracket from x 20 to 21 on the right side
                // of the outline.
                drawPolyline(color, stroke, scale, 20f to 10f, 21f to 10f, 21f to 14f, 20f to 14f)
                // The filled bar is a fixed 10 of the 16 units wide. It does not reflect any
                // charge value.
                drawRoundRect(
                    color = color,
                    topLeft = pointAt(5.5f, 9f, scale),
                    size = Size(10f * scale, 6f * scale),
                    cornerRadius = CornerRadius(1f * scale),
                    style = Fill
                )
            }

            BaizeIconSymbol.Heart -> {
                // Two lobes curve in from the point at (12, 19) and meet at the notch (12, 9). The
                // closed path is stroked, not filled.
                drawPath(
                    path = Path().apply {
                        moveTo(12f * scale, 19f * scale)
                        cubicTo(2f * scale, 13f * scale, 5f * scale, 5f * scale, 9f * scale, 6.5f * scale)
                        cubicTo(11f * scale, 7.2f * scale, 12f * scale, 9f * scale, 12f * scale, 9f * scale)
                        cubicTo(12f * scale, 9f * scale, 13f * scale, 7.2f * scale, 15f * scale, 6.5f * scale)
                        cubicTo(19f * scale, 5f * scale, 22f * scale, 13f * scale, 12f * scale, 19f * scale)
                        close()
                    },
                    color = color,
                    style = stroke
                )
            }

            // Never reached, because the NewUserTask case returns before the canvas is created.
            BaizeIconSymbol.NewUserTask -> Unit

            BaizeIconSymbol.Sparkle -> {
                // Four crossing strokes through (12, 12) form an eight-pointed star.
                drawPolyline(color, stroke, scale, 12f to 3.5f, 12f to 20.5f)
                drawPolyline(color, stroke, scale, 3.5f to 12f, 20.5f to 12f)
                drawPolyline(color, stroke, scale, 6f to 6f, 18f to 18f)
                drawPolyline(color, stroke, scale, 18f to 6f, 6f to 18f)
            }

            BaizeIconSymbol.Switch -> {
                // The upper arrow points right along y 8 and the lower arrow points left along y
                // 16.
                drawPolyline(color, stroke, scale, 5f to 8f, 19f to 8f)
                drawPolyline(color, stroke, scale, 16f to 5f, 19f to 8f, 16f to 11f)
                drawPolyline(color, stroke, scale, 19f to 16f, 5f to 16f)
                drawPolyline(color, stroke, scale, 8f to 13f, 5f to 16f, 8f to 19f)
            }

            BaizeIconSymbol.Check -> {
                drawPolyline(color, stroke, scale, 5f to 12f, 10f to 17f, 19f to 7f)
            }

            BaizeIconSymbol.Selected -> {
                // A ring of radius 8.5 around a check mark.
                drawCircleAt(12f, 12f, 8.5f, false, scale, color, stroke)
                drawPolyline(color, stroke, scale, 7.5f to 12f, 10.5f to 15f, 16.8f to 8.5f)
            }

            BaizeIconSymbol.Phone -> {
                drawRoundedAt(7f, 3.5f, 10f, 17f, 2.5f, scale, color, stroke)
                drawPolyline(color, stroke, scale, 10.5f to 6f, 13.5f to 6f)
                drawCircleAt(12f, 17.5f, 0.65f, true, scale, color, stroke)
            }

            BaizeIconSymbol.Lock -> {
                drawRoundedAt(5f, 10f, 14f, 10f, 2.5f, scale, color, stroke)
                // The ellipse box spans y 4.5 to 15.5, so its centre is at y 10. Sweeping 180
                // degrees clockwise from 180 traces only the top half, whose ends meet the body's
                // top edge at y 10.
                drawArc(
                    color = color,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = pointAt(7.5f, 4.5f, scale),
                    size = Size(9f * scale, 11f * scale),
                    style = stroke
                )
                drawCircleAt(12f, 15f, 0.9f, true, scale, color, stroke)
            }

            BaizeIconSymbol.Dialogue -> {
                // The back bubble's tail is drawn as a polyline below it, and the front bubble
                // overlaps its lower right with its own tail at the bottom right.
                drawRoundedAt(3.5f, 5f, 12f, 9f, 3f, scale, color, stroke)
                drawPolyline(color, stroke, scale, 7f to 14f, 5f to 18f, 10f to 14f)
                drawRoundedAt(10f, 10f, 10.5f, 8f, 3f, scale, color, stroke)
                drawPolyline(color, stroke, scale, 17f to 18f, 19f to 20f, 18.5f to 17.5f)
            }

            BaizeIconSymbol.Support -> {
                // An envelope: a rounded rectangle with a vee flap dipping to (12, 13).
                drawRoundedAt(4f, 6f, 16f, 12f, 3f, scale, color, stroke)
                drawPolyline(color, stroke, scale, 5.5f to 8f, 12f to 13f, 18.5f to 8f)
            }
        }
    }
}

/**
 * Points are grid units in drawing order. The first point is a moveTo and the rest are lineTo
 * calls, and the path is left open. first() throws NoSuchElementException if no points are passed.
 */
private fun DrawScope.drawPolyline(
    color: Color,
    stroke: Stroke,
    scale: Float,
    vararg points: Pair<Float, Float>
) {
    val path = Path().apply {
        moveTo(points.first().first * scale, points.first().second * scale)
        points.drop(1).forEach { (x, y) ->
            lineTo(x * scale, y * scale)
        }
    }
    drawPath(path, color, style = stroke)
}

/**
 * The position and radius are in grid units. When filled is true, Fill is used and the stroke
 * argument is ignored.
 */
private fun DrawScope.drawCircleAt(
    x: Float,
    y: Float,
    radius: Float,
    filled: Boolean,
    scale: Float,
    color: Color,
    stroke: Stroke
) {
    drawCircle(
        color = color,
        radius = radius * scale,
        center = pointAt(x, y, scale),
        style = if (filled) Fill else stroke
    )
}

/**
 * The position is the top-left corner and the width and height are in grid units. The same corner
 * radius applies on both axes, and the shape is always outlined with the given stroke.
 */
private fun DrawScope.drawRoundedAt(
    x: Float,
    y: Float,
    width: Float,
    height: Float,
    radius: Float,
    scale: Float,
    color: Color,
    stroke: Stroke
) {
    drawRoundRect(
        color = color,
        topLeft = pointAt(x, y, scale),
        size = Size(width * scale, height * scale),
        cornerRadius = CornerRadius(radius * scale),
        style = stroke
    )
}

/**
 * Converts a grid coordinate to pixels, so (12, 12) at scale 2 becomes Offset(24, 24).
 */
private fun pointAt(x: Float, y: Float, scale: Float): Offset = Offset(x * scale, y * scale)
