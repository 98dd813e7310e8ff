/*
 * Shows one label inside a row, with in-progress wording while checking is true and retry wording
 * otherwise.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LegacyThemeFallbackLabel(private val checking: Boolean) {
    @Composable
    fun RowScope.Content() {
        Text(if (checking) "正在检查动画资源" else "再次检查动画资源")
    }
}
