/*
 * Binds one scanned network to a no-argument function: invoking it calls selectWifiTarget with the
 * captured snapshot, environment, session and password state, and uses network.ssid as the target.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.data.BlufiProvisioningSession
import com.garnonex.baize.data.BlufiProvisioningSnapshot
import com.garnonex.baize.data.BlufiWiFiNetwork
import com.garnonex.baize.ui.ProvisioningGuideDebugEnvironment

@Suppress("ComposableLambdaParameterNaming")
private class AddDeviceConnectionLambda0(
    val network: BlufiWiFiNetwork,
    val snapshot: BlufiProvisioningSnapshot,
    val environment: ProvisioningGuideDebugEnvironment,
    val session: BlufiProvisioningSession,
    val wifiPassword: MutableState<String>,
) : Function0<Unit> {
    /**
     * Only the ssid of network is read here; the other captured values are passed through
     * unchanged.
     */
    override fun invoke(): Unit =
        selectWifiTarget(
            snapshot,
            environment,
            session,
            wifiPassword,
            network.ssid,
        )
}
