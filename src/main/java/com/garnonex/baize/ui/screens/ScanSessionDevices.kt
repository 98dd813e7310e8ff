/*
 * Suspends until the given session's scanDevices call returns, adding nothing else.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.data.BlufiProvisioningSession

internal suspend fun scanSessionDevices(session: BlufiProvisioningSession) {
    session.scanDevices()
}
