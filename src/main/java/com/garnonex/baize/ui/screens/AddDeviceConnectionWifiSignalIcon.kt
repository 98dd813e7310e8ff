/*
 * Draws the signal icon for one scanned WiFi network. It uses rssi as the level, a white tint when
 * the ssid equals the snapshot's selected SSID, and secondaryDeepBlue otherwise.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garnonex.baize.data.BlufiProvisioningSnapshot
import com.garnonex.baize.data.BlufiWiFiNetwork
import com.garnonex.baize.ui.WifiSignalIcon
import com.garnonex.baize.ui.secondaryDeepBlue

@Composable
internal fun AddDeviceConnectionWifiSignalIcon(
    network: BlufiWiFiNetwork,
    provisioning: BlufiProvisioningSnapshot,
) {
    WifiSignalIcon(
        level = network.rssi,
        tint = if (network.ssid == provisioning.selectedSsid) Color.White else secondaryDeepBlue,
    )
}
