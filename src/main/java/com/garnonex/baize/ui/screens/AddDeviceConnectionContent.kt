/*
 * Renders the account-binding step shown after BluFi provisioning of a device or, in network-only
 * mode, the result of restoring service, choosing which controls to show from the provisioning
 * snapshot and the binding status. Displayed values arrive as plain parameters, while the matching
 * MutableState holders go to the click helpers, which write them. The caller then recomposes this
 * function with the updated values. Every button except the bind and finish buttons launches a
 * suspend effect in the given scope. Binding by activation code goes through the view model's
 * callback instead.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BlufiProvisioningSession
import com.garnonex.baize.data.BlufiProvisioningSnapshot
import com.garnonex.baize.data.BlufiProvisioningState
import com.garnonex.baize.data.ProvisioningBindingStatus
import com.garnonex.baize.ui.PrimaryButton
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeFonts
import com.garnonex.baize.ui.theme.BaizeUi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Several inputs come in pairs, such as serviceConnected with serviceConnectedState and code with
 * codeState. The plain value is only read for rendering, and the state holder is only written by
 * handlers. Callers must keep each pair in step, or the UI shows stale values until the next
 * recomposition.
 */
@Composable
internal fun AddDeviceConnectionContent(
    networkOnly: Boolean,
    provisioning: BlufiProvisioningSnapshot,
    resolvingBinding: Boolean,
    serviceConnected: Boolean,
    bindingStatus: ProvisioningBindingStatus?,
    binding: Boolean,
    scope: CoroutineScope,
    session: BlufiProvisioningSession,
    model: BaizeViewModel,
    networkDeviceId: String,
    finish: () -> Unit,
    serviceConnectedState: MutableState<Boolean>,
    serviceMessageState: MutableState<String?>,
    resolvingBindingState: MutableState<Boolean>,
    connectionAliveState: MutableState<Boolean>,
    localErrorState: MutableState<String?>,
    bindingStatusState: MutableState<ProvisioningBindingStatus?>,
    bindingState: MutableState<Boolean>,
    code: String,
    codeState: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The numbered section heading appears only in the binding flow. Network-only mode shows
        // no step title.
        if (!networkOnly) {
            Text(
                "3. 绑定账号",
                fontSize = BaizeUi.sectionTitle,
                fontWeight = FontWeight.SemiBold,
                color = secondaryInk,
                fontFamily = BaizeFonts.display,
            )
        }
        // Network-only mode never shows binding controls or the activation-code field. It shows
        // only the connection result, plus recovery buttons once provisioning succeeds.
        if (networkOnly) {
            NetworkConnectionResult(
                serviceConnected,
                serviceMessage = serviceMessageState.value
                    ?: "网络已连接，正在恢复服务。账号绑定保持不变。",
            )
            // Before provisioning reaches SUCCESS, this branch shows only the result text and no
            // buttons.
            if (provisioning.state == BlufiProvisioningState.SUCCESS) {
                // The recheck button is offered only while the service is not connected. It
                // disables itself while a resolution is running, so repeated taps cannot stack
                // coroutines.
                if (!serviceConnected) {
                    PrimaryButton(
                        text = "重新检查服务",
                        loading = resolvingBinding,
                        enabled = !resolvingBinding,
                        onClick = { recheckServiceClick(scope, session, connectionAliveState,
                                resolvingBindingState, serviceConnectedState, serviceMessageState,
                                localErrorState, networkDeviceId, model) },
                    )
                }
                // This button calls finish directly. It is disabled while a binding resolution is
                // in progress.
                OutlinedButton(
                    onClick = finish,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !resolvingBinding,
                ) { Text("重试") }
            }
        } else {
        // The branches are checked in order, so an identity with autoBind set takes priority over
        // any bindingStatus. For example, an auto-bind device reported as BOUND_OTHER still lands
        // in the first branch, where only its retry button is disabled.
        val identity = provisioning.identity
        when {
                identity?.autoBind == true -> {
                    // The hint comes from two flags. An ongoing resolution wins over provisioning
                    // success, and neither flag set gives the pre-connection explanation.
                    Text(
                        text = if (resolvingBinding) "正在绑定当前账号，请保持蓝牙连接…"
                        else if (provisioning.state == BlufiProvisioningState.SUCCESS) "联网成功，将自动绑定到当前账号。"
                        else "联网后会自动绑定到当前账号，无需输入激活码。",
                        color = secondaryMuted, fontSize = BaizeUi.body)
                    if (provisioning.state == BlufiProvisioningState.SUCCESS) {
                        // A retry is offered only after provisioning succeeds. It is refused while
                        // resolving, or when the device belongs to another account, since retrying
                        // cannot change that.
                        PrimaryButton(
                            text = "重试绑定",
                            loading = resolvingBinding,
                            enabled = !resolvingBinding && bindingStatus != ProvisioningBindingStatus.BOUND_OTHER,
                            onClick = { retryBindingClick(scope, networkOnly, session, finish, connectionAliveState,
                                resolvingBindingState, serviceConnectedState, serviceMessageState,
                                localErrorState, networkDeviceId, model, bindingStatusState) },
                        )
                    }
                }
                bindingStatus == ProvisioningBindingStatus.BOUND_CURRENT -> {
                    Text("幼灵已绑定到当前账号", color = secondaryDeepBlue, fontSize = BaizeUi.body)
                }
                // No action is offered here. The user must unbind from the other account outside
                // this screen.
                bindingStatus == ProvisioningBindingStatus.BOUND_OTHER -> {
                    Text(
                        "这台幼灵已绑定其他账号，请先由原账号解绑后再试。",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = BaizeUi.body,
                    )
                }
                bindingStatus == ProvisioningBindingStatus.REGISTERING -> {
                    Text("幼灵正在向服务器登记，请稍后重新查询。", color = secondaryMuted, fontSize = BaizeUi.body)
                    // This button is gated by binding, not resolvingBinding. So it stays tappable
                    // while a resolution launched from it is still running.
                    OutlinedButton(
                        onClick = { queryRegistrationClick(scope, networkOnly, session, finish, connectionAliveState,
                            resolvingBindingState, serviceConnectedState, serviceMessageState,
                            localErrorState, networkDeviceId, model, bindingStatusState) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !binding,
                    ) { Text("查询登记") }
                }
                // This branch uses the same handler pattern as REGISTERING, with a generic retry
                // label.
                bindingStatus == ProvisioningBindingStatus.UNKNOWN -> {
                    Text("暂时无法确认幼灵的绑定状态，请稍后重试。", color = MaterialTheme.colorScheme.error, fontSize = BaizeUi.body)
                    OutlinedButton(
                        onClick = { retryStatusClick(scope, networkOnly, session, finish, connectionAliveState,
                            resolvingBindingState, serviceConnectedState, serviceMessageState,
                            localErrorState, networkDeviceId, model, bindingStatusState) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !binding,
                    ) { Text("重试") }
                }
                else -> {
                    // The else branch covers a null bindingStatus and any status not matched
                    // above, so an unknown-yet-unreported device falls through to manual code
                    // entry.
                    Text("这台幼灵尚未绑定账号，请输入设备显示或播报的 6 位激活码。", color = secondaryMuted, fontSize = BaizeUi.body)
                    SettingsField(
                        code,
                        { value -> codeState.value = value.filter(Char::isDigit).take(6) },
                        "6 位激活码",
                        KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    )
                    // Binding needs exactly six digits and a successful provisioning state. The
                    // field alone cannot enable it before the device is online.
                    PrimaryButton(
                        text = "绑定设备",
                        loading = binding,
                        enabled = code.length == 6 && provisioning.state == BlufiProvisioningState.SUCCESS,
                        onClick = { bindDeviceClick(model, bindingState, localErrorState, codeState, finish,
                            connectionAliveState) },
                    )
                }
            }
        }
    }
}

/**
 * This handler launches the service check only. It receives no bindingStatus or finish, so it can
 * update the connection and message states but cannot close the flow.
 */
private fun recheckServiceClick(scope: CoroutineScope, session: BlufiProvisioningSession, connectionAlive: MutableState<Boolean>, resolvingBinding: MutableState<Boolean>, serviceConnected: MutableState<Boolean>, serviceMessage: MutableState<String?>, localError: MutableState<String?>, networkDeviceId: String, model: BaizeViewModel) { scope.launch { checkServiceEffect(session, connectionAlive, resolvingBinding, serviceConnected, serviceMessage, localError, networkDeviceId, model) } }
/**
 * This handler launches the second binding-resolution effect, with every state holder and finish.
 * It is used only by the auto-bind retry button.
 */
private fun retryBindingClick(scope: CoroutineScope, networkOnly: Boolean, session: BlufiProvisioningSession, finish: () -> Unit, connectionAlive: MutableState<Boolean>, resolvingBinding: MutableState<Boolean>, serviceConnected: MutableState<Boolean>, serviceMessage: MutableState<String?>, localError: MutableState<String?>, networkDeviceId: String, model: BaizeViewModel, bindingStatus: MutableState<ProvisioningBindingStatus?>) { scope.launch { resolveBindingEffectSecond(networkOnly, session, finish, connectionAlive, resolvingBinding, serviceConnected, serviceMessage, localError, networkDeviceId, model, bindingStatus) } }
/**
 * This handler launches the third resolution effect, used from the REGISTERING branch.
 */
private fun queryRegistrationClick(scope: CoroutineScope, networkOnly: Boolean, session: BlufiProvisioningSession, finish: () -> Unit, connectionAlive: MutableState<Boolean>, resolvingBinding: MutableState<Boolean>, serviceConnected: MutableState<Boolean>, serviceMessage: MutableState<String?>, localError: MutableState<String?>, networkDeviceId: String, model: BaizeViewModel, bindingStatus: MutableState<ProvisioningBindingStatus?>) { scope.launch { resolveBindingEffectThird(networkOnly, session, finish, connectionAlive, resolvingBinding, serviceConnected, serviceMessage, localError, networkDeviceId, model, bindingStatus) } }
/**
 * This handler launches the same effect as queryRegistrationClick, with identical arguments. Only
 * the branch and label that trigger it differ.
 */
private fun retryStatusClick(scope: CoroutineScope, networkOnly: Boolean, session: BlufiProvisioningSession, finish: () -> Unit, connectionAlive: MutableState<Boolean>, resolvingBinding: MutableState<Boolean>, serviceConnected: MutableState<Boolean>, serviceMessage: MutableState<String?>, localError: MutableState<String?>, networkDeviceId: String, model: BaizeViewModel, bindingStatus: MutableState<ProvisioningBindingStatus?>) { scope.launch { resolveBindingEffectThird(networkOnly, session, finish, connectionAlive, resolvingBinding, serviceConnected, serviceMessage, localError, networkDeviceId, model, bindingStatus) } }
// The bind result is ignored once the connection is no longer alive.
private fun bindDeviceClick(model: BaizeViewModel, binding: MutableState<Boolean>, localError: MutableState<String?>, code: MutableState<String>, finish: () -> Unit, connectionAlive: MutableState<Boolean>) { binding.value = true; localError.value = null; model.bindDevice(code.value) { bound -> if (!connectionAlive.value) return@bindDevice; binding.value = false; if (bound) finish() } }
