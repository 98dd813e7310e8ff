package com.garnonex.baize.ui.screens

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Unavailable is final for a request; Loading shows until Ready or Unavailable replaces it.
 * Sealed, so the rendering when must cover all three states.
 */
internal sealed interface EyePreviewLoadState {
    data object Loading : EyePreviewLoadState
    data class Ready(val bitmap: ImageBitmap) : EyePreviewLoadState
    data object Unavailable : EyePreviewLoadState
}
