/*
 * Formats a current/maximum pair, e.g. 3 and 10 give "3/10" and 0.3.
 */
package com.garnonex.baize.data

data class KnownSpiritBalance(
    val current: Int,
    val maximum: Int,
) {
    val label: String
        get() = "$current/$maximum"

    val progress: Float
        get() = current.toFloat() / maximum
}
