package com.garnonex.baize.ui.screens

import android.util.LruCache
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondarySoftBlue
import com.garnonex.baize.ui.theme.cloudBorder

@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
private fun MyEyeThemesContent(
    nightMode: EyeNightMode,
    nightEntry: EyeNightThemeEntry,
    previewConfig: LruCache<EyeNightStyleKnobs, EyeNightThemeConfig>,
    onOpenLibrary: () -> Unit,
    onEditNight: () -> Unit,
    onApplyThemedNight: () -> Unit,
    onApplyRealtime: () -> Unit,
    onEditDay: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        EyeThemeLine(
            "浅色",
            "护眼浅色主题",
        ) { PreviewPlaceholder(onEditDay) }

        EyeThemeLine(
            "深色",
            if (nightMode == EyeNightMode.Off) "深色模式" else "夜间模式",
        ) {
            // The else branch covers Off and any other mode. It shows the placeholder, whose
            // button leads to night editing.
            when (nightMode) {
                EyeNightMode.Themed -> EyeNightPreviewThumbPrebaked(nightEntry, previewConfig)
                EyeNightMode.Realtime -> EyeRealtimePreviewHero()
                EyeNightMode.Auto -> EyeAutoPreviewHero()
                else -> PreviewPlaceholder(onEditNight)
            }
        }
    }
}

@Composable
private fun PreviewPlaceholder(onClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Simple eye icon: outline, iris and a white highlight line across it.
        Canvas(Modifier.size(32.dp)) {
            val w = size.width
            // Oval height is edge * 0.8, so starting top at edge / 2.5 (half that height) centres
            // it vertically. With w = 100px: edge = 72, oval 72 x 57.6, top = 50 - 28.8 = 21.2.
            val edge = w * 0.72f
            val left = center.x - edge / 2f
            val top = center.y - edge / 2.5f
            drawOval(
                color = secondaryDeepBlue.copy(alpha = 0.15f),
                topLeft = Offset(left, top),
                size = Size(edge, edge * 0.8f),
                style = Stroke(width = 4f),
            )
            drawCircle(
                color = secondaryDeepBlue.copy(alpha = 0.75f),
                radius = edge * 0.18f,
                center = center,
            )
            // The line runs exactly across the iris diameter (±edge * 0.18). The round caps reach
            // a further 2px past each end.
            drawLine(
                color = Color.White,
                start = center.copy(x = center.x - edge * 0.18f),
                end = center.copy(x = center.x + edge * 0.18f),
                strokeWidth = 4f,
                cap = StrokeCap.Round,
            )
        }
        Text("预览暂不可用", color = secondaryMuted, fontSize = 11.sp)
        // The vertical padding is zero, so only heightIn keeps the button at the 48dp touch
        // height.
        TextButton(
            modifier = Modifier.heightIn(min = 48.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            onClick = onClick,
        ) {
            Text("未设置夜间主题", fontSize = 11.sp, color = secondaryDeepBlue)
        }
    }
}

@Composable
private fun EyeThemeCategoryChip(title: String, active: Boolean, onClick: () -> Unit) {
    // The Box keeps a 48dp minimum touch target, and the pill drawn on the Text can be smaller
    // than that. `selected` reports the active state to accessibility services.
    Box(Modifier.heightIn(min = 48.dp).semantics { selected = active }.clickable(
        role = Role.Button, onClick = onClick,
    ), contentAlignment = Alignment.Center) {
        Text(
            title,
            color = if (active) secondaryDeepBlue else secondaryMuted,
            fontSize = 17.sp,
            modifier = Modifier
                .background(if (active) secondarySoftBlue else Color.White, CircleShape)
                .border(1.dp, cloudBorder, CircleShape)
                .padding(horizontal = 12.dp, vertical = 7.dp),
        )
    }
}
