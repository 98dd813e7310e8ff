package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.data.EyeTheme
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondarySoftBlue
import com.garnonex.baize.ui.theme.BaizeFonts
import com.garnonex.baize.ui.theme.cloudBorder

// Card for one eye theme: preview, name, description and status line. The card is only
// clickable when the theme can be selected.
@Composable
fun ThemeCard(
    theme: EyeTheme, selected: Boolean, installing: Boolean, firmwareReady: Boolean,
    onClick: () -> Unit, preview: @Composable (Modifier) -> Unit
) {
    val selectable = canSelectEyeTheme(theme, installing, firmwareReady)
    val borderColor = if (selected) secondaryDeepBlue else cloudBorder
    // Above 1.3x font scale the line caps are lifted so text wraps instead of being cut off.
    val isLargeFontScale = LocalDensity.current.fontScale > 1.3f
    val sharedTextStyle = TextStyle(
        fontSize = 12.sp,
        fontFamily = BaizeFonts.text,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    // Reserve room for two lines of description so cards line up
    val descriptionMinHeight = with(LocalDensity.current) {
        // Measure two lines of one wide glyph in the description's style, so the reserved height
        // follows font size and font scale.
        rememberTextMeasurer().measure("国\n国", sharedTextStyle)
            .size.height.toDp()
    }
    // Rebuilt only when the theme or firmware state changes. Installed is checked before
    // incompatible, and incompatible before firmware, so only the first matching note is spoken.
    val semantics = remember(theme, firmwareReady) {
        {
                s: SemanticsPropertyReceiver ->
            s.contentDescription = "眼睛主题：${theme.name}" + when {
                theme.installed -> "，已使用，不可重复安装"
                !theme.compatible -> "，暂不适配"
                !firmwareReady -> "，请先升级固件"
                else -> ""
            }
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) secondarySoftBlue else Color.White)
            .border(if (selected) 2.dp else 1.dp, borderColor, RoundedCornerShape(16.dp))
            .clickable(enabled = selectable, onClick = onClick)
            .semantics(mergeDescendants = false, properties = semantics)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // Every preview gets the same fixed height, so cards line up.
        preview(Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(12.dp)))
        Text(
            theme.name, color = secondaryInk,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            maxLines = if (isLargeFontScale) Int.MAX_VALUE else 1,
            overflow = TextOverflow.Ellipsis
        )
        // A blank description falls back to a generic label, so the reserved two-line area is
        // never empty.
        Text(
            theme.description.ifBlank { "眼睛动画主题" }, color = secondaryMuted,
            style = sharedTextStyle,
            modifier = Modifier
                .heightIn(min = descriptionMinHeight),
            maxLines = if (isLargeFontScale) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis
        )
        // Same order as the spoken description, so an installed theme reads as in use even when it
        // is incompatible or firmware is outdated. Selected shows only when none of those apply.
        val status = when {
            theme.installed -> "已使用"
            // A theme-specific reason, when present, replaces the generic text.
            !theme.compatible -> theme.compatibilityReason ?: "暂不适配"
            !firmwareReady -> "请先升级固件"
            selected -> "已选择"
            else -> "选择"
        }
        Text(
            status,
            color = when {
                // Green for installed wins over the selected color.
                theme.installed -> androidx.compose.ui.graphics.Color(0xFF34C759)
                selected -> secondaryDeepBlue
                else -> secondaryMuted
            },
            fontSize = 12.sp,
            maxLines = if (isLargeFontScale) Int.MAX_VALUE else 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
