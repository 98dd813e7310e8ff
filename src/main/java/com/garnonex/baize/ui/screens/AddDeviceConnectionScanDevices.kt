/*
 * Delegates directly to the session's device scan and suspends until scanDevices returns.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.data.BlufiProvisioningSession

internal suspend fun addDeviceConnectionScanDevices(
    session: BlufiProvisioningSession,
) {
    session.scanDevices()
}
