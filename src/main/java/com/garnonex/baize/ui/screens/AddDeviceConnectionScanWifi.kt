/*
 * A private suspend wrapper that forwards straight to the session's WiFi network scan.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.data.BlufiProvisioningSession

private suspend fun addDeviceConnectionScanWifi(
    session: BlufiProvisioningSession,
) {
    session.scanWifi()
}
