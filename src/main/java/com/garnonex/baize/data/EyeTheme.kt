/*
 * Describes one eye theme; every field but id, name, categoryId and assetsVersion has a default.
 */
package com.garnonex.baize.data

data class EyeTheme(
    val id: String,
    val name: String,
    val categoryId: String,
    val description: String = "",
    val previewUrl: String? = null,
    val assetsVersion: String,
    val releaseNote: String = "",
    val compatible: Boolean = true,
    val compatibilityReason: String? = null,
    val installed: Boolean = false,
    val sortOrder: Int = 0
)
