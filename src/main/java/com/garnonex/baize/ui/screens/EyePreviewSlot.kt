/*
 * Binds a view model and a theme, so a caller can draw that theme's preview with only a Modifier,
 * forwarding the theme's previewUrl and name to EyePreview.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.EyeTheme

internal class EyePreviewSlot(
    private val viewModel: BaizeViewModel,
    private val theme: EyeTheme,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        EyePreview(
            viewModel,
            theme.previewUrl,
            theme.name,
            modifier,
        )
    }
}
