/*
 * A function object that takes an SSID and forwards it to selectWifiTarget, together with the
 * captured snapshot, environment, session and password state.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.data.BlufiProvisioningSession
import com.garnonex.baize.data.BlufiProvisioningSnapshot
import com.garnonex.baize.ui.ProvisioningGuideDebugEnvironment

@Suppress("ComposableLambdaParameterNaming")
private class AddDeviceConnectionWifiTargetLambda(
    private val provisioning: BlufiProvisioningSnapshot,
    private val guideEnvironment: ProvisioningGuideDebugEnvironment,
    private val session: BlufiProvisioningSession,
    private val wifiPassword: MutableState<String>,
) : (String) -> Unit {
    /**
     * Unlike AddDeviceConnectionLambda0, the target SSID is supplied by the caller on each
     * invocation and is not fixed at construction.
     */
    override fun invoke(targetSsid: String) {
        selectWifiTarget(provisioning, guideEnvironment, session, wifiPassword, targetSsid)
    }
}
