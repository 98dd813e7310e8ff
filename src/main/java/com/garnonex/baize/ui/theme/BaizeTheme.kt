/*
 * Defines the app's colour tokens and wraps content in a Material 3 light theme built from them.
 * BaizeTheme supplies the colour scheme and a Typography that sets four styles to BaizeFonts
 * families. It then provides its own LocalTextStyle inside MaterialTheme.
 */
package com.garnonex.baize.ui.theme

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Some names share a value: Cloud with DiaryCream, DeepBlue with RoyalBlue and DiaryMainPrimary,
 * and Ink with DiaryMainInk. Each is a separate constant, so changing one leaves the others as
 * they are.
 */
val Cloud = Color(0xFFFCFBF7)
val SoftBlue = Color(0xFFEAF1FF)
val DeepBlue = Color(0xFF437DFF)
val RoyalBlue = Color(0xFF437DFF)
val Ink = Color(0xFF101D40)
val Muted = Color(0xFF7A89AA)
val SoftGold = Color(0xFFDBA23B)
val WarmRose = Color(0xFFF6A6C6)
val DiaryCream = Color(0xFFFCFBF7)
val CloudBorder = Color(0xFFE8EDF5)
val DiaryPaper = Color(0xFFFFFFFC)
val DiaryMainInk = Color(0xFF101D40)
val DiaryMainPrimary = Color(0xFF437DFF)

// Lower-case names the screens import; each reads the colour declared above. The JVM getter names
// differ from the upper-case ones, which would otherwise clash.
@get:JvmName("cloudColor") val cloud: Color get() = Cloud
@get:JvmName("cloudBorderColor") val cloudBorder: Color get() = CloudBorder
@get:JvmName("deepBlueColor") val deepBlue: Color get() = DeepBlue
@get:JvmName("inkColor") val ink: Color get() = Ink
@get:JvmName("mutedColor") val muted: Color get() = Muted
@get:JvmName("softBlueColor") val softBlue: Color get() = SoftBlue
@get:JvmName("softGoldColor") val softGold: Color get() = SoftGold

/**
 * Any slot not listed keeps lightColorScheme's default. surfaceContainerHighest is SoftBlue at
 * half alpha, so it tints whatever lies beneath it.
 */
private val colors = lightColorScheme(
    primary = RoyalBlue,
    onPrimary = Color.White,
    secondary = SoftGold,
    background = Cloud,
    onBackground = Ink,
    surface = Color.White,
    onSurface = Ink,
    outline = SoftBlue,
    surfaceContainer = Cloud,
    surfaceContainerHigh = Color.White,
    surfaceContainerHighest = SoftBlue.copy(alpha = 0.5f),
)

@Composable
fun BaizeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = colors,
        typography = Typography(
            displayLarge = TextStyle(fontFamily = BaizeFonts.display, fontWeight = FontWeight.SemiBold),
            titleLarge = TextStyle(fontFamily = BaizeFonts.display, fontWeight = FontWeight.SemiBold),
            bodyLarge = TextStyle(fontFamily = BaizeFonts.text, fontWeight = FontWeight.Normal),
            labelLarge = TextStyle(fontFamily = BaizeFonts.text, fontWeight = FontWeight.Medium),
        ),
    ) {
        // Because this sits inside MaterialTheme, it replaces the text style MaterialTheme
        // provides. Text that reads LocalTextStyle gets only this family, and no extra font
        // padding around its glyphs.
        CompositionLocalProvider(
            LocalTextStyle provides TextStyle(
                fontFamily = BaizeFonts.text,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            content = content,
        )
    }
}
