/*
 * One immutable minor mode screen snapshot; defaults mean nothing loaded, idle, no messages.
 */
package com.garnonex.baize.data

data class MinorModePageState(
    val mode: MinorMode? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val notice: String? = null
)
