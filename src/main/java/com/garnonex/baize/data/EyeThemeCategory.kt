/*
 * Value class for one theme category. sortOrder defaults to 0 when not given.
 */
package com.garnonex.baize.data

data class EyeThemeCategory(
    val id: String,
    val name: String,
    val sortOrder: Int = 0,
)
