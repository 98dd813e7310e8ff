/*
 * Renders a device's eye-theme section from state the caller owns. It shows one of three things: a
 * spinner, an error with a retry button, or the device's eye-theme options. Retry only increments
 * deviceLoadAttempt and the theme button only forwards id, so loading and navigation are left to
 * the caller.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeFonts
import com.garnonex.baize.ui.theme.BaizeUi

@Composable
internal fun DeviceUpdatesContent(
    effectiveDevice: BaizeDevice?,
    deviceLoadAttempt: MutableIntState,
    petName: String,
    onOpenEyeThemes: (String) -> Unit,
    id: String,
    deviceLoading: MutableState<Boolean>,
    deviceLoadError: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "\u773c\u775b\u52a8\u753b\u8d44\u6e90",
            fontSize = BaizeUi.sectionTitle,
            color = secondaryInk,
            fontFamily = BaizeFonts.display,
            fontWeight = FontWeight.SemiBold,
        )
        // The spinner shows only while no device is available. Once effectiveDevice is set, a
        // reload in progress does not hide the content below.
        if (effectiveDevice == null && deviceLoading.value) {
            CircularProgressIndicator()
        } else if (effectiveDevice == null) {
            // When deviceLoadError holds no text, a fixed fallback message is shown instead.
            Text(deviceLoadError.value ?: "\u6682\u65f6\u65e0\u6cd5\u8bfb\u53d6\u8bbe\u5907\u4fe1\u606f", color = MaterialTheme.colorScheme.error)
            // Each tap raises the counter by one, for example from 0 to 1. This composable never
            // reads the counter back, so any reload depends on code that observes it.
            OutlinedButton(
                onClick = { deviceLoadAttempt.intValue += 1 },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("\u91cd\u8bd5") }
        } else {
            // Devices without eye-asset support get their own explanation text and no theme
            // button.
            if (effectiveDevice.supportsEyeAssetsUpdate) {
                Text(
                    "\u6d4f\u89c8\u5e76\u9009\u62e9${petName}\u7684\u773c\u775b\u52a8\u753b\u4e3b\u9898\uff0c\u4e0d\u4f1a\u66f4\u6362\u7cfb\u7edf\u56fa\u4ef6\u3002",
                    color = secondaryMuted,
                    fontSize = BaizeUi.supporting,
                )
                OutlinedButton(
                    onClick = { onOpenEyeThemes(id) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) { Text("\u70b9\u51fb\u9009\u62e9\u4e3b\u9898") }
            } else {
                Text(effectiveDevice.eyeAssetsUnsupportedMessage, color = secondaryMuted, fontSize = BaizeUi.supporting)
            }
            // An error can appear alongside a loaded device. In that case the device content stays
            // visible above the error, with its own retry button that bumps the same counter.
            deviceLoadError.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = BaizeUi.supporting)
                OutlinedButton(
                    onClick = { deviceLoadAttempt.intValue += 1 },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("\u91cd\u8bd5") }
            }
        }
    }
}
