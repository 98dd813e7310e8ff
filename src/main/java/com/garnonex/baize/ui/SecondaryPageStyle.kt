/*
 * Supplies the secondary page look: a colour set, a flag carried through composition, and wrappers
 * that switch that look on. SecondaryStyle sets LocalSecondaryPageStyle to true and overrides the
 * theme's primary colour. Because of that, pagePalette returns the secondary colours when called
 * inside SecondaryStyle and the default theme colours everywhere else. SecondaryBackground wraps
 * its content in SecondaryStyle over a full-size fill. SecondaryTopBar draws a centred title with
 * an optional back button and action slot, measuring the actions so the title stays clear of them.
 */
package com.garnonex.baize.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.ui.theme.DeepBlue
import com.garnonex.baize.ui.theme.Ink
import com.garnonex.baize.ui.theme.Muted
import com.garnonex.baize.ui.theme.SoftBlue

/**
 * Defaults to false, so screens outside SecondaryStyle get the main palette. Being a static local,
 * a change of value recomposes the whole provided subtree rather than only the places that read
 * it.
 */
val LocalSecondaryPageStyle = staticCompositionLocalOf { false }
val SecondaryPaper = Color(0xFFFCFBF7)
val SecondaryInk = Color(0xFF101D40)
val SecondaryMuted = Color(0xFF7A89AA)
val SecondaryDeepBlue = Color(0xFF437DFF)
val SecondaryPrimary = Color(0xFF437DFF)
val SecondarySoftBlue = Color(0xFFEAF1FF)
val SecondaryCloud = Color(0xFFFCFBF7)
/**
 * Declared lower-case directly with no upper-case twin, so it needs no renamed getter.
 */
val secondaryHairline = Color(0xFFE8EDF5)

// Lower-case names the screens import; each reads the colour declared above. The JVM getter names
// differ from the upper-case ones, which would otherwise clash.
@get:JvmName("secondaryPaperColor") val secondaryPaper: Color get() = SecondaryPaper
@get:JvmName("secondaryInkColor") val secondaryInk: Color get() = SecondaryInk
@get:JvmName("secondaryMutedColor") val secondaryMuted: Color get() = SecondaryMuted
@get:JvmName("secondaryDeepBlueColor") val secondaryDeepBlue: Color get() = SecondaryDeepBlue
@get:JvmName("secondaryPrimaryColor") val secondaryPrimary: Color get() = SecondaryPrimary
@get:JvmName("secondarySoftBlueColor") val secondarySoftBlue: Color get() = SecondarySoftBlue
@get:JvmName("secondaryCloudColor") val secondaryCloud: Color get() = SecondaryCloud

@Composable
fun pagePalette(): PagePalette = if (LocalSecondaryPageStyle.current) {
    PagePalette(SecondaryInk, SecondaryMuted, SecondaryDeepBlue, SecondarySoftBlue)
} else {
    PagePalette(Ink, Muted, DeepBlue, SoftBlue)
}

@Composable
fun SecondaryStyle(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalSecondaryPageStyle provides true) {
        // copy keeps the enclosing colour scheme and changes only primary, so Material components
        // inside take the secondary blue.
        MaterialTheme(
            colorScheme = MaterialTheme.colorScheme.copy(primary = SecondaryDeepBlue),
            content = content,
        )
    }
}

@Composable
fun SecondaryBackground(brush: Brush? = null, content: @Composable () -> Unit) {
    SecondaryStyle {
        Box(
            Modifier.fillMaxSize().then(if (brush == null) Modifier.background(SecondaryPaper) else Modifier.background(brush)),
            content = { content() },
        )
    }
}

@Composable
fun SecondaryTopBar(
    title: String,
    onBack: () -> Unit,
    showBack: Boolean = true,
    actions: @Composable (() -> Unit)? = null,
) {
    // Width of the action slot in pixels. It is 0 until the slot is first laid out; onSizeChanged
    // then stores the width, which triggers recomposition and a new inset.
    var actionsWidth by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // For example, actions 120 px wide at density 3 give 40.dp, so the inset is max(56, 48) =
    // 56.dp. At 180 px wide the inset becomes 60 + 8 = 68.dp.
    val actionsEdge = with(density) { actionsWidth.toDp() }
    // Same inset on both sides keeps the title centred while leaving room for the actions.
    val centerInset = maxOf(56.dp, actionsEdge + 8.dp)
    Box(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            Modifier.fillMaxWidth().padding(horizontal = centerInset, vertical = 10.dp),
            color = SecondaryInk,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Drawn after the title so it sits above it, and its 48.dp width stays inside the minimum
        // 56.dp inset.
        if (showBack) IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart).size(48.dp)) { BaizeIcon(SemanticIconId.Back, "返回", SecondaryInk) }
        actions?.let {
            // Absent when actions is null; actionsWidth then stays 0 and the inset stays at 56.dp.
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .onSizeChanged { actionsWidth = it.width },
                contentAlignment = Alignment.Center,
            ) { it() }
        }
    }
}
