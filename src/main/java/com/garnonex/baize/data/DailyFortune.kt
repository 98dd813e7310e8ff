/*
 * Holds one daily fortune; every field is optional and defaults to null.
 */
package com.garnonex.baize.data

data class DailyFortune(
    val id: String? = null,
    val title: String? = null,
    val message: String? = null,
    val suggestion: String? = null,
)
