/*
 * Suspends until the session's Wi-Fi connection result completes, rethrowing any failure.
 */
package com.garnonex.baize.data

internal suspend fun awaitWifiConnectionResult(session: BlufiProvisioningSession) {
    session.wifiConnectionResult!!.await()
}
