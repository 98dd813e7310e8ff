/*
 * Value class that names a theme and assets version to install, with a request id.
 */
package com.garnonex.baize.data

data class EyeThemeInstallRequest(
    val themeId: String,
    val assetsVersion: String,
    val requestId: String,
)
