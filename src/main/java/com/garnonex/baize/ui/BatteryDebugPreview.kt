/*
 * Battery debug preview hooks that do nothing: Content draws nothing, device always returns null
 * and isEnabled always returns false, whatever arguments are passed.
 */
package com.garnonex.baize.ui

import androidx.compose.runtime.Composable
import com.garnonex.baize.data.BaizeDevice
import java.time.Instant

internal object BatteryDebugPreview {
    @Composable
    fun Content(name: String, title: String?, subtitle: String?) {}
    fun device(name: String, now: Instant = Instant.now(), privacyMuted: Boolean = false): BaizeDevice? = null
    fun isEnabled(name: String?): Boolean = false
}
