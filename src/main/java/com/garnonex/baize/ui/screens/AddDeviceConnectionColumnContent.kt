/*
 * Renders the Bluetooth connection step of the add-device flow as a Compose column: a heading,
 * instructions that depend on networkOnly, a scan button, one chip per discovered device, a
 * continue button and a status line. Display values come from the snapshot, and the caller owns
 * every MutableState parameter, so this content both reads and writes that shared form state. A
 * scan runs only after a connection check and a permission check pass. Picking a chip clears the
 * state of the previous device before it calls session.selectDevice. The continue button runs a
 * suspend connection check, then an ownership lookup through the view model, and finally sets
 * resolvingBinding.
 */
package com.garnonex.baize.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BlufiDiscoveredDevice
import com.garnonex.baize.data.BlufiProvisioningContract
import com.garnonex.baize.data.BlufiProvisioningSession
import com.garnonex.baize.data.BlufiProvisioningSnapshot
import com.garnonex.baize.data.BlufiProvisioningState
import com.garnonex.baize.data.ProvisioningBindingStatus
import com.garnonex.baize.data.ProvisioningPrerequisites
import com.garnonex.baize.data.requiredBluFiPermissions
import com.garnonex.baize.ui.BaizeChoiceChip
import com.garnonex.baize.ui.PrimaryButton
import com.garnonex.baize.ui.ProvisioningGuideDebugEnvironment
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeFonts
import com.garnonex.baize.ui.theme.BaizeUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stateless apart from remembered click handlers. Every write goes to the caller's MutableState
 * holders, so the parent composable recomposes and reacts to flags such as explainPermission and
 * resolvingBinding.
 */
@Composable
fun AddDeviceConnectionColumnContent(
    networkOnly: Boolean,
    snapshot: BlufiProvisioningSnapshot,
    busy: Boolean,
    canScan: Boolean,
    environment: ProvisioningGuideDebugEnvironment,
    context: Context,
    prerequisites: ProvisioningPrerequisites,
    scope: CoroutineScope,
    session: BlufiProvisioningSession,
    selectedDevice: BlufiDiscoveredDevice?,
    canChooseDevice: Boolean,
    model: BaizeViewModel,
    networkDeviceId: String,
    connectionAlive: MutableState<Boolean>,
    wifiConfirmed: MutableState<Boolean>,
    localError: MutableState<String?>,
    wifiPassword: MutableState<String>,
    bindingStatus: MutableState<ProvisioningBindingStatus?>,
    code: MutableState<String>,
    explainPermission: MutableState<Boolean>,
    ownershipChecked: MutableState<Boolean>,
    serviceMessage: MutableState<String?>,
    resolvingBinding: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text("1. 通过蓝牙连接幼灵", color = secondaryInk, fontSize = BaizeUi.sectionTitle, fontWeight = FontWeight.SemiBold, fontFamily = BaizeFonts.display)
                Text(
                    if (networkOnly) "面对幼灵，长按右脸颊的实体主按键约1.5秒后松开，再搜索。已处于配网模式可直接继续，只更换网络，不改变账号绑定。"
                    else "连接尚未添加的幼灵；已联网时可直接绑定，没有联网时先配置家庭Wi-Fi。",
                    color = secondaryMuted,
                    fontSize = BaizeUi.body
                )
                // Only scanning, connecting and negotiating have their own labels. Any other
                // state, for example SCANNING_WIFI or an idle state, falls back to the search
                // label, so the button reads as a fresh search.
                val stateLabel = when (snapshot.state) {
                    BlufiProvisioningState.SCANNING_DEVICE -> "正在搜索"
                    BlufiProvisioningState.CONNECTING_DEVICE -> "正在连接"
                    BlufiProvisioningState.NEGOTIATING -> "正在连接幼灵"
                    else -> "搜索附近幼灵"
                }
                // The second argument is true only when busy holds and the state is not
                // SCANNING_WIFI, so a Wi-Fi scan does not mark this button busy. canScan alone
                // controls whether it is enabled.
                PrimaryButton(
                    stateLabel,
                    busy && snapshot.state != BlufiProvisioningState.SCANNING_WIFI,
                    canScan,
                    onClick = ({
                        // This check is synchronous, unlike confirmConnectionReady further down.
                        // It lets the click handler decide before it launches anything; on failure
                        // it shows the prerequisites guidance and stops.
                        val connectionProbe = currentConnectionReady(connectionAlive, environment, context, wifiConfirmed)
                        if (!connectionProbe) {
                            localError.value = prerequisites.guidance
                        } else {
                            // Clears the password, binding result and code before a new scan so
                            // values tied to an earlier device are not carried over.
                            localError.value = null
                            wifiPassword.value = ""
                            bindingStatus.value = null
                            code.value = ""
                            // If any BluFi permission is missing, no scan starts. Setting
                            // explainPermission hands the request flow to whatever observes that
                            // flag.
                            val missing = requiredBluFiPermissions().any {
                                ContextCompat.checkSelfPermission(context, it) !=
                                    PackageManager.PERMISSION_GRANTED
                            }
                            if (missing) {
                                explainPermission.value = true
                            } else {
                                scope.launch { scanSessionDevices(session) }
                            }
                        }
                    })
                )
                if (snapshot.devices.isNotEmpty()) {
                    snapshot.devices.forEach { item ->
                        BaizeChoiceChip(
                            text = "${item.name} · ${item.identityLabel}",
                            selected = item.address == selectedDevice?.address,
                            enabled = canChooseDevice,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = remember(session, item) {
                                {
                                    // Resets the per-device inputs and the ownership and service
                                    // results first, so the newly selected device starts with
                                    // empty state.
                                    wifiPassword.value = ""
                                    bindingStatus.value = null
                                    code.value = ""
                                    ownershipChecked.value = false
                                    serviceMessage.value = null
                                    session.selectDevice(item)
                                }
                            }
                        )
                    }
                }
                // Shown only when a device is selected and device choice is currently allowed.
                if (selectedDevice != null && canChooseDevice) {
                    Button(
                        onClick = {
                            scope.launch {
                                val selected = selectedDevice ?: return@launch
                                localError.value = null
                                // Suspend check that receives localError, so it can report its own
                                // failure; a false result ends the coroutine before any ownership
                                // lookup.
                                val connectionProbe = confirmConnectionReady(
                                    environment = environment,
                                    context = context,
                                    prerequisites = prerequisites,
                                    session = session,
                                    connectionAlive = connectionAlive,
                                    wifiConfirmed = wifiConfirmed,
                                    localError = localError
                                )
                                if (!connectionProbe) return@launch
                                // Reset to false before the suspend call, so the flag reads false
                                // while the lookup runs. It becomes true only when
                                // checkProvisioningOwnership returns non-null.
                                ownershipChecked.value = false
                                ownershipChecked.value = model.checkProvisioningOwnership(selected, networkDeviceId) != null
                                // Set after every completed ownership lookup, whatever its result,
                                // so the parent can move on to resolving the binding.
                                resolvingBinding.value = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { }
                }
                // Unlike stateLabel above, which maps only three states, this line shows the
                // contract's label for whatever the current state is.
                Text(
                    text = BlufiProvisioningContract.stateLabel(snapshot.state),
                    color = secondaryDeepBlue,
                    fontSize = BaizeUi.supporting
                )
            }
}
