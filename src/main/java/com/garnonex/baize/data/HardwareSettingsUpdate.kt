/*
 * Value class for a hardware settings change. Both fields default to null, so either one may be
 * left out.
 */
package com.garnonex.baize.data

data class HardwareSettingsUpdate(
    val speakerVolume: Int? = null,
    val screenBrightness: Int? = null,
)
