/*
 * Maps an asset version string to a theme; null and unlisted versions fall back to Classic.
 */
package com.garnonex.baize.ui

/** WebView 头像的主题，可按素材版本选择。 */
enum class BaizeAvatarTheme(val wireValue: String) {
    Classic("classic"),
    Thinking("thinking");

    companion object {
        fun fromAssetsVersion(version: String?): BaizeAvatarTheme = when (version) {
            "2026.08.30.103" -> Thinking
            "2026.08.30.101" -> Classic
            else -> Classic
        }
    }
}
