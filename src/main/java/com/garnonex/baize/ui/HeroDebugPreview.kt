/*
 * Hero debug preview hooks that do nothing: Content draws nothing and isEnabled is always false.
 */
package com.garnonex.baize.ui

import androidx.compose.runtime.Composable

internal object HeroDebugPreview {
    @Composable
    fun Content(name: String) {}
    fun isEnabled(name: String?): Boolean = false
}
