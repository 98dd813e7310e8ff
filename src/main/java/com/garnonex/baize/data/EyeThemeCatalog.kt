/*
 * Value class for one device's eye-theme catalog: its themes, categories, current theme and assets
 * version, and an optional OTA operation. Only deviceId has no default.
 */
package com.garnonex.baize.data

data class EyeThemeCatalog(
    val schemaVersion: Int = 1,
    val deviceId: String,
    val currentThemeId: String? = null,
    val currentAssetsVersion: String? = null,
    val categories: List<EyeThemeCategory> = emptyList(),
    val themes: List<EyeTheme> = emptyList(),
    val operation: AssetsOtaOperation? = null,
)
