/*
 * Builds the Wi-Fi step of device provisioning as a composable lambda: it lists networks from the
 * provisioning snapshot, lets the user pick or type an SSID and enter a password, and offers back,
 * submit and cancel actions. Choosing a network, by chip or by typing, goes through
 * selectWifiTarget with the same snapshot, guide environment, session and password holder.
 * Submission runs in the caller's coroutine scope and receives the caller-owned mutable state
 * holders themselves rather than their values. The caller decides which controls are enabled or
 * shown through canScanWifi, canSubmit and busy; this code does not compute them.
 */
package com.garnonex.baize.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BlufiProvisioningSession
import com.garnonex.baize.data.BlufiProvisioningSnapshot
import com.garnonex.baize.data.BlufiProvisioningState
import com.garnonex.baize.data.ProvisioningBindingStatus
import com.garnonex.baize.data.ProvisioningPrerequisites
import com.garnonex.baize.ui.BaizeChoiceChip
import com.garnonex.baize.ui.BaizePasswordField
import com.garnonex.baize.ui.ProvisioningGuideDebugEnvironment
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeFonts
import com.garnonex.baize.ui.theme.BaizeUi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a lambda rather than emitting UI, so nothing is drawn until the caller invokes it inside
 * a composition; every parameter is captured when this function is called, so a newer snapshot
 * takes effect only through a new call.
 */
@Composable
internal fun AddDeviceConnectionWifiContent(
    provisioning: BlufiProvisioningSnapshot,
    guideEnvironment: ProvisioningGuideDebugEnvironment,
    session: BlufiProvisioningSession,
    canScanWifi: Boolean,
    busy: Boolean,
    wifiPasswordState: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    viewModel: BaizeViewModel,
    networkDeviceId: String,
    prerequisites: ProvisioningPrerequisites,
    networkOnly: Boolean,
    finish: () -> Unit,
    canSubmit: Boolean,
    connectionAliveState: MutableState<Boolean>,
    localErrorState: MutableState<String?>,
    ownershipCheckedState: MutableState<Boolean>,
    resolvingBindingState: MutableState<Boolean>,
    wifiConfirmedState: MutableState<Boolean>,
    serviceConnectedState: MutableState<Boolean>,
    serviceMessageState: MutableState<String?>,
    bindingStatusState: MutableState<ProvisioningBindingStatus?>
): @Composable () -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "2. 选择家庭 Wi-Fi 并提交",
            color = secondaryInk,
            fontSize = BaizeUi.sectionTitle,
            fontWeight = FontWeight.SemiBold,
            fontFamily = BaizeFonts.display
        )
        // With an empty network list only a hint is shown, but the SSID field below still stays
        // available, so a network name can be entered by hand.
        if (provisioning.networks.isEmpty()) {
            Text(
                "连接幼灵后，会显示附近的 2.4GHz Wi-Fi。",
                color = secondaryMuted,
                fontSize = BaizeUi.body
            )
        } else {
            // One chip is drawn per listed network, and a chip is marked selected when its ssid
            // equals the snapshot's selectedSsid, so two entries with the same ssid would both
            // show as selected.
            provisioning.networks.forEach { network ->
                BaizeChoiceChip(
                    text = network.ssid,
                    selected = network.ssid == provisioning.selectedSsid,
                    onClick = remember(provisioning, guideEnvironment, session, network) {
                        {
                            // The click handler is remembered per snapshot and per network, so a
                            // new snapshot replaces it and a click always acts on the snapshot the
                            // chip was drawn with.
                            selectWifiTarget(provisioning, guideEnvironment, session, wifiPasswordState, network.ssid)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canScanWifi,
                    content = { AddDeviceConnectionWifiSignalIcon(network, provisioning) }
                )
            }
        }
        // The field keeps no text of its own: what it displays comes only from the snapshot's
        // selectedSsid, so typed characters appear only if a later snapshot carries them.
        SettingsField(
            value = provisioning.selectedSsid,
            onValueChange = remember(provisioning, guideEnvironment, session) {
                { ssid: String ->
                    selectWifiTarget(provisioning, guideEnvironment, session, wifiPasswordState, ssid)
                }
            },
            label = "Wi-Fi 名称",
            enabled = canScanWifi,
            modifier = Modifier.testTag("provisioning-ssid")
        )
        // The password is the only input held in mutable state here, and the same holder is shared
        // with selectWifiTarget, the back button, the cancel button and the submission.
        BaizePasswordField(
            value = wifiPasswordState.value,
            // Password input is capped at 128 characters.
            onValueChange = remember { { next: String ->
                wifiPasswordState.value = next.take(128)
            } },
            label = "Wi-Fi 密码",
            enabled = canScanWifi,
            modifier = Modifier.testTag("provisioning-password")
        )
        // Back and submit get equal weight, so each takes half of the row width left after the 10
        // dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = remember(scope, guideEnvironment, session) {
                    {
                        // The password is cleared before the launch, so the field empties right
                        // away, even if the device scan suspends or fails.
                        wifiPasswordState.value = ""
                        // launch returns at once, so the click does not wait for the scan to
                        // finish.
                        scope.launch { addDeviceConnectionScanDevices(session) }
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = canScanWifi,
                content = { Text("返回上一步", textAlign = TextAlign.Center, maxLines = 2) }
            )
            // The button is enabled by canSubmit alone, and its label switches to the verifying
            // text only while the snapshot state is CONNECTING_WIFI.
            Button(
                onClick = remember(scope, guideEnvironment, session, context, viewModel, networkDeviceId, prerequisites, provisioning, networkOnly, finish) {
                    {
                        // The submission is launched in the caller's scope, so it is cancelled together
                        // with that scope and not when this button leaves composition.
                        scope.launch {
                            // Because the state holders are passed rather than their current
                            // values, the submission can see changes made to them after it has
                            // started, for example a password cleared by the cancel button.
                            addDeviceConnectionSubmitWifi(
                                prerequisites = prerequisites,
                                session = session,
                                snapshot = provisioning,
                                networkOnly = networkOnly,
                                networkDeviceId = networkDeviceId,
                                connectionAlive = connectionAliveState,
                                localError = localErrorState,
                                ownershipChecked = ownershipCheckedState,
                                resolvingBinding = resolvingBindingState,
                                guideEnvironment = guideEnvironment,
                                context = context,
                                wifiConfirmed = wifiConfirmedState,
                                viewModel = viewModel,
                                wifiPassword = wifiPasswordState,
                                finish = finish,
                                serviceConnected = serviceConnectedState,
                                serviceMessage = serviceMessageState,
                                bindingStatus = bindingStatusState
                            )
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = canSubmit,
                content = {
                    Text(if (provisioning.state == BlufiProvisioningState.CONNECTING_WIFI) "验证中" else "提交配网")
                }
            )
        }
        // The cancel button appears only while busy is true, and unlike the other controls it has
        // no enabled flag, so it stays clickable whenever it is shown.
        if (busy) {
            OutlinedButton(
                onClick = remember(session) {
                    {
                        // The password is cleared before session.cancel is called, so the field
                        // empties even if cancel throws.
                        wifiPasswordState.value = ""
                        // This call is made directly on the click, not launched in scope, so it
                        // runs even while the submission is still suspended in that scope.
                        session.cancel()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                content = { Text("中断配网") }
            )
        }
    }
}
