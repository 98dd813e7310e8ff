/*
 * Names a theme by id, assets version and display name.
 */
package com.garnonex.baize.ui.screens

internal data class EyeThemeOperationTarget(
    val themeId: String,
    val assetsVersion: String,
    val displayName: String,
)
