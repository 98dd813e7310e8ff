/*
 * Lets the user change the server address and, when signed in with a device id, ask the server how
 * it sees that device's connection. The address field starts from viewModel.store.baseUrl and goes
 * to updateBaseUrl only when Save is tapped. A false return puts the view model's authMessage
 * under the field. The diagnostic request runs in the screen's coroutine scope and writes either a
 * result or an error into per-device remembered state. While it runs, a checking flag keeps the
 * button disabled.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.DeviceConnectionDiagnostic
import com.garnonex.baize.ui.BaizePrimaryAction
import com.garnonex.baize.ui.BaizeSecondaryAction
import com.garnonex.baize.ui.BaizeSectionLabel
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.theme.BaizeUi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The server address the app talks to (only an https address is taken; saving it signs out) and
 * the device's connection diagnostic.
 */
@Composable
fun DeveloperSettingsScreen(
    viewModel: BaizeViewModel,
    deviceId: String,
    onBack: () -> Unit,
) {
    val state = viewModel.state.collectAsState().value
    val scope = rememberCoroutineScope()
    // Remembered without a key, so the store's address is read only once. A change to
    // store.baseUrl while the screen stays composed does not refill the field.
    val address = remember { mutableStateOf(viewModel.store.baseUrl) }
    val addressError = remember { mutableStateOf<String?>(null) }
    // Keyed on deviceId, so opening another device drops the earlier diagnostic, error and
    // checking flag.
    val diagnostic = remember(deviceId) { mutableStateOf<DeviceConnectionDiagnostic?>(null) }
    val diagnosticError = remember(deviceId) { mutableStateOf<String?>(null) }
    val checking = remember(deviceId) { mutableStateOf(false) }
    DetailPage("开发者设置", onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            BaizeSectionLabel("服务端地址", "仅支持 https 地址，保存后需重新登录")
            GlassPanel(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        value = address.value,
                        onValueChange = { address.value = it; addressError.value = null },
                        label = { Text("接口地址") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("developer-base-url"),
                    )
                    // The error stays visible until the next edit, because onValueChange clears
                    // it.
                    addressError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = BaizeUi.supporting) }
                    BaizePrimaryAction("保存地址", modifier = Modifier.testTag("developer-save-base-url")) {
                        // The address is trimmed before it is checked. After a false return,
                        // authMessage is read from the state as it is at that moment, so it shows
                        // whatever message the view model holds then.
                        if (!viewModel.updateBaseUrl(address.value.trim())) addressError.value = viewModel.state.value.authMessage
                    }
                }
            }
            // The diagnostic section appears only when a user is signed in and a device id was
            // given.
            if (state.user != null && deviceId.isNotBlank()) {
                BaizeSectionLabel("连接诊断", "服务端看到的设备连接")
                GlassPanel(Modifier.fillMaxWidth()) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        diagnostic.value?.let { d ->
                            DeviceInformationRow("连接状态", if (d.online) "在线" else "离线")
                            DeviceInformationRow("命中标识", d.matchedIdentifier ?: "无")
                            DeviceInformationRow("标识值", d.matchedValue ?: "无")
                            // joinToString uses ", " as the separator. An empty list gives an
                            // empty string, which shows as "无".
                            DeviceInformationRow("活跃标识", d.activeIdentifiers.joinToString().ifEmpty { "无" })
                        }
                        diagnosticError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = BaizeUi.supporting) }
                        // The hint shows only until the first result or error arrives.
                        if (diagnostic.value == null && diagnosticError.value == null) {
                            Text("查看服务端能否找到这台设备的连接。", color = secondaryMuted, fontSize = BaizeUi.supporting)
                        }
                        // Disabling the button while checking is true means only one request can
                        // run at a time.
                        BaizeSecondaryAction(if (checking.value) "正在诊断…" else "诊断连接", enabled = !checking.value) {
                            checking.value = true
                            scope.launch {
                                try {
                                    diagnostic.value = viewModel.api.connection(deviceId)
                                    // A success clears any earlier error. A failure sets only the
                                    // error, so an older diagnostic stays visible above it.
                                    diagnosticError.value = null
                                } catch (e: CancellationException) {
                                    // Rethrown so that leaving the screen, which cancels the
                                    // scope, ends the request without showing an error.
                                    throw e
                                } catch (e: Exception) {
                                    diagnosticError.value = e.message ?: "诊断失败，请稍后重试"
                                } finally {
                                    // Runs on success, failure and cancellation alike, so the
                                    // button always comes back.
                                    checking.value = false
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
