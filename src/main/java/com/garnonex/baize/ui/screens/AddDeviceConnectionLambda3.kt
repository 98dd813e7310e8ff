/*
 * Packages the WiFi submit action as a no-argument function object. Each call starts a coroutine
 * in the captured scope that runs addDeviceConnectionSubmitWifi with all eighteen captured values.
 * They are passed in the same order as that function's parameters, and the caller is not blocked
 * while the submission runs.
 */
package com.garnonex.baize.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BlufiProvisioningSession
import com.garnonex.baize.data.BlufiProvisioningSnapshot
import com.garnonex.baize.data.ProvisioningBindingStatus
import com.garnonex.baize.data.ProvisioningPrerequisites
import com.garnonex.baize.ui.ProvisioningGuideDebugEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("ComposableLambdaParameterNaming")
private class AddDeviceConnectionLambda3(
    val scope: CoroutineScope,
    val prerequisites: ProvisioningPrerequisites,
    val session: BlufiProvisioningSession,
    val snapshot: BlufiProvisioningSnapshot,
    val networkOnly: Boolean,
    val networkDeviceId: String,
    val connectionAlive: MutableState<Boolean>,
    val localError: MutableState<String?>,
    val ownershipChecked: MutableState<Boolean>,
    val resolvingBinding: MutableState<Boolean>,
    val environment: ProvisioningGuideDebugEnvironment,
    val context: Context,
    val wifiConfirmed: MutableState<Boolean>,
    val viewModel: BaizeViewModel,
    val wifiPassword: MutableState<String>,
    val finish: () -> Unit,
    val serviceConnected: MutableState<Boolean>,
    val serviceMessage: MutableState<String?>,
    val bindingStatus: MutableState<ProvisioningBindingStatus?>,
) : Function0<Unit> {
    /**
     * Each call launches its own coroutine, so two quick calls start two submissions running side
     * by side.
     */
    override fun invoke() {
        // The MutableState arguments are passed as holders, so the submit function reads and
        // writes their current values rather than copies taken at construction.
        scope.launch { addDeviceConnectionSubmitWifi(
        prerequisites,
        session,
        snapshot,
        networkOnly,
        networkDeviceId,
        connectionAlive,
        localError,
        ownershipChecked,
        resolvingBinding,
        environment,
        context,
        wifiConfirmed,
        viewModel,
        wifiPassword,
        finish,
        serviceConnected,
        serviceMessage,
        bindingStatus,
    ) }
    }
}
