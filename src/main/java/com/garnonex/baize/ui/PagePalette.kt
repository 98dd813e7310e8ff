/*
 * Groups four Compose colors that style a page together.
 */
package com.garnonex.baize.ui

import androidx.compose.ui.graphics.Color

data class PagePalette(
    val ink: Color,
    val muted: Color,
    val deepBlue: Color,
    val softBlue: Color,
)
