/*
 * Renders a device's connection state and battery level as compact status rows, plus a
 * muted-privacy pill. DeviceConnectionBatteryStatus puts a status dot and label beside
 * DeviceBatteryStatus. DeviceBatteryStatus ticks a counter each second while resumed and
 * recomputes the visible percentage and accessibility text from the current time. BatteryLevelIcon
 * draws that percentage as a stepped fill inside an outlined battery. The pure helpers pick the
 * fill step, the low colour and the texts, and every size comes from DeviceStatusVisualContract.
 */
package com.garnonex.baize.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.batteryDisplayText
import com.garnonex.baize.data.visibleBatteryPercentage
import com.garnonex.baize.ui.theme.BaizeUi
import com.garnonex.baize.ui.theme.deepBlue
import com.garnonex.baize.ui.theme.muted
import com.garnonex.baize.ui.theme.softBlue
import com.garnonex.baize.ui.theme.softGold
import kotlinx.coroutines.delay
import java.time.Instant

/**
 * Built once from the contract's ARGB value and used only for the online dot.
 */
private val OnlineGreen = Color(DeviceStatusVisualContract.onlineGreenArgb)

/**
 * Rounds up to the next fifth, so the fill never shows less than the real level: 35 gives 0.4, 79
 * gives 0.8 and 100 gives 1. Null and values outside 0..100, such as -1 or 101, give 0, which
 * leaves the icon empty.
 */
fun batterySteppedFillFraction(percentage: Int?): Float {
    val value = percentage?.takeIf { it in 0..100 } ?: return 0f
    return when {
        value < 20 -> 0.2f
        value < 40 -> 0.4f
        value < 60 -> 0.6f
        value < 80 -> 0.8f
        else -> 1f
    }
}

/**
 * The range is half-open, so 19 is low and 20 is not; null and negatives such as -5 are never low.
 */
fun batteryUsesLowColor(percentage: Int?): Boolean = percentage != null && percentage in 0..<20

/**
 * A known percentage wins, e.g. 42 gives the battery prefix followed by "42%". Otherwise the
 * device's display text is used and gets the prefix only when it does not already start with it,
 * so the prefix is never doubled.
 */
fun batteryAccessibilityText(device: BaizeDevice, detail: Boolean, now: Instant): String {
    val percentage = device.visibleBatteryPercentage(now)
    if (percentage != null) return "电量，$percentage%"
    val text = device.batteryDisplayText(detail, now)
    return if (text.startsWith("电量")) text else "电量，$text"
}

/**
 * Matches case-insensitively, so "ONLINE" counts as online; null and any other value fall to the
 * pending-sync label.
 */
fun deviceConnectionText(onlineStatus: String?): String = when (onlineStatus?.lowercase()) {
    "online" -> "在线"
    "offline" -> "离线"
    else -> "状态待同步"
}

@Composable
fun DeviceConnectionBatteryStatus(
    device: BaizeDevice,
    detail: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Exact, case-sensitive comparison; only this flag picks the green dot and the deep-blue text.
    val online = device.resolvedOnlineStatus == "online"
    Row(
        modifier = modifier.testTag(if (detail) "device-detail-status" else "home-device-status"),
        horizontalArrangement = Arrangement.spacedBy(DeviceStatusVisualContract.connectionGroupGapDp.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative dot; its semantics are cleared so screen readers rely on the text instead.
        Box(
            Modifier
                .size(DeviceStatusVisualContract.connectionDotDp.dp)
                .background(if (online) OnlineGreen else muted.copy(alpha = 0.5f), CircleShape)
                .clearAndSetSemantics { },
        )
        // The device prefix appears only on the home variant and only for a definite online or
        // offline status, so the pending label is shown bare.
        Text(
            (if (!detail && device.resolvedOnlineStatus in setOf("online", "offline")) "设备" else "") +
                deviceConnectionText(device.resolvedOnlineStatus),
            color = if (online) deepBlue else muted,
            fontSize = DeviceStatusVisualContract.statusFontSp.sp,
            fontWeight = FontWeight.SemiBold,
        )
        DeviceBatteryStatus(device, detail)
    }
}

@Composable
fun DeviceBatteryStatus(
    device: BaizeDevice,
    detail: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Keyed on the device id, so switching devices starts a fresh counter.
    val ticker = remember(device.id) { mutableLongStateOf(0L) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Ticks once a second while resumed so the time-dependent battery values are recomputed.
    LaunchedEffect(device.id, lifecycleOwner) {
        // Suspends the loop whenever the lifecycle drops below RESUMED and restarts it on resume,
        // so no ticks run in the background.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                ticker.longValue += 1L
                delay(1_000L)
            }
        }
    }
    // Read on every recomposition, but the remembered values below capture it only when their keys
    // change.
    val now = Instant.now()
    // Reading the state here subscribes this composable to it, so each increment forces a
    // recomposition, which refreshes the time-dependent values.
    val tick = ticker.longValue
    val percentage = remember(tick, device) { device.visibleBatteryPercentage(now) }
    val accessibilityText = remember(tick, device, detail) {
        batteryAccessibilityText(device, detail, now)
    }
    // Unknown levels draw faded muted, levels under 20 draw gold, and everything else draws deep
    // blue.
    val iconColor = when {
        percentage == null -> muted.copy(alpha = DeviceStatusVisualContract.unknownBatteryAlpha)
        batteryUsesLowColor(percentage) -> softGold
        else -> deepBlue
    }
    // Merged semantics make the whole icon announce one battery description under a
    // variant-specific test tag.
    val semanticsModifier = modifier.testTag(if (detail) "device-detail-battery" else "home-battery")
        .semantics(mergeDescendants = true) { contentDescription = accessibilityText }
    BatteryLevelIcon(
        percentage = percentage,
        color = iconColor,
        modifier = semanticsModifier,
    )
}

@Composable
private fun BatteryLevelIcon(
    percentage: Int?,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // A zero fraction skips the fill entirely, leaving only the outline and the terminal.
    val fillFraction = batterySteppedFillFraction(percentage)
    Canvas(modifier.width(DeviceStatusVisualContract.batteryCanvasWidthDp.dp).height(DeviceStatusVisualContract.batteryCanvasHeightDp.dp)) {
        val strokeWidth = DeviceStatusVisualContract.batteryStrokeDp.dp.toPx()
        val bodyWidth = DeviceStatusVisualContract.batteryBodyWidthDp.dp.toPx()
        val bodyHeight = DeviceStatusVisualContract.batteryBodyHeightDp.dp.toPx()
        // Centres the body vertically in the canvas. The fill below uses fixed contract offsets
        // and does not depend on bodyTop.
        val bodyTop = (size.height - bodyHeight) / 2f
        val fillInset = DeviceStatusVisualContract.batteryFillXDp.dp.toPx()
        val fillTop = DeviceStatusVisualContract.batteryFillYDp.dp.toPx()
        val fillMaxWidth = DeviceStatusVisualContract.batteryInnerWidthDp.dp.toPx()
        val fillHeight = DeviceStatusVisualContract.batteryInnerHeightDp.dp.toPx()
        val fillWidth = fillMaxWidth * fillFraction

        if (fillWidth > 0f) {
            drawRoundRect(
                color = color,
                topLeft = Offset(fillInset, fillTop),
                size = Size(fillWidth, fillHeight),
                cornerRadius = CornerRadius(minOf(DeviceStatusVisualContract.batteryFillCornerDp.dp.toPx(), fillWidth / 2f)),
            )
        }
        // The outline is drawn after the fill so it sits on top of it. It is inset by half the
        // stroke width on each side, so the stroke stays inside the body size.
        drawRoundRect(
            color = color,
            topLeft = Offset(strokeWidth / 2f, bodyTop + strokeWidth / 2f),
            size = Size(bodyWidth - strokeWidth, bodyHeight - strokeWidth),
            cornerRadius = CornerRadius(DeviceStatusVisualContract.batteryBodyCornerDp.dp.toPx()),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
        )
        drawRoundRect(
            color = color,
            topLeft = Offset(DeviceStatusVisualContract.batteryTerminalXDp.dp.toPx(), DeviceStatusVisualContract.batteryTerminalYDp.dp.toPx()),
            size = Size(DeviceStatusVisualContract.batteryTerminalWidthDp.dp.toPx(), DeviceStatusVisualContract.batteryTerminalHeightDp.dp.toPx()),
            cornerRadius = CornerRadius(DeviceStatusVisualContract.batteryTerminalCornerDp.dp.toPx()),
        )
    }
}

@Composable
fun DevicePrivacyMutedPill(detail: Boolean = false, modifier: Modifier = Modifier) {
    // In detail mode the pill is hidden from accessibility entirely. On home it gets a test tag
    // and one merged description.
    val semanticsModifier = if (detail) {
        modifier.clearAndSetSemantics { }
    } else {
        modifier
            .testTag("home-privacy-muted")
            .semantics(mergeDescendants = true) { contentDescription = "隐私静音" }
    }
    Row(
        semanticsModifier
            .background(softBlue.copy(alpha = DeviceStatusVisualContract.privacyBackgroundAlpha), RoundedCornerShape(18.dp))
            .border(DeviceStatusVisualContract.privacyBorderWidthDp.dp, deepBlue.copy(alpha = DeviceStatusVisualContract.privacyBorderAlpha), RoundedCornerShape(18.dp))
            .padding(horizontal = DeviceStatusVisualContract.privacyHorizontalPaddingDp.dp, vertical = DeviceStatusVisualContract.privacyVerticalPaddingDp.dp),
        horizontalArrangement = Arrangement.spacedBy(DeviceStatusVisualContract.privacyGapDp.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and text clear their own semantics, so only the row's description is announced
        // and nothing is read twice.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.VolumeOff,
            contentDescription = null,
            modifier = Modifier.size(DeviceStatusVisualContract.privacyIconDp.dp).clearAndSetSemantics { },
            tint = muted,
        )
        Text(
            "隐私静音",
            modifier = Modifier.clearAndSetSemantics { },
            color = muted,
            fontSize = BaizeUi.supporting,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
