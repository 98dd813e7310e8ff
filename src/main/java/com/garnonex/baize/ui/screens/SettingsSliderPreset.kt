/*
 * Pairs a title with an integer value; the data class supplies equality and copy.
 */
package com.garnonex.baize.ui.screens

internal data class SettingsSliderPreset(
    val title: String,
    val value: Int,
)
