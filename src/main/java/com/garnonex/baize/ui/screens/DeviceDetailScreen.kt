/*
 * Shows one device loaded by rememberDevicePageState, with pull-to-refresh, links to its settings
 * and update pages, and an unbind flow. Unbinding is offered only while a user is signed in;
 * otherwise onUnbind is null. Confirming the dialog closes it and calls onUnbind. That call
 * captures the membership scope, starts viewModel.unbindDevice, and hands the result to
 * unbindCompletion in this screen's coroutine scope. DeviceProfile and DeviceInformationRow are
 * small pieces used to lay out device facts.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.ui.BaizeDialog
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.CompanionArtwork
import com.garnonex.baize.ui.DeviceConnectionBatteryStatus
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.MenuRow
import com.garnonex.baize.ui.companionDisplayName
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import kotlinx.coroutines.launch

/**
 * One device, kept live by the events websocket (rememberDevicePageState), with its settings
 * shortcuts and the unbind button, which asks before it unbinds.
 */
@Composable
fun DeviceDetailScreen(
    viewModel: BaizeViewModel,
    id: String,
    onOpenRoute: (String) -> Unit,
    onBack: () -> Unit,
) {
    val page = rememberDevicePageState(viewModel, id)
    // Null when signed out, which turns off unbinding below.
    val accountId = viewModel.state.collectAsState().value.user?.id
    val scope = rememberCoroutineScope()
    // These three states are keyed on id, so the dialog flag, progress and error reset when
    // another device is shown.
    val showUnbind = remember(id) { mutableStateOf(false) }
    val unbinding = remember(id) { mutableStateOf(false) }
    val unbindError = remember(id) { mutableStateOf<String?>(null) }
    // Built only when a user id exists. The signed-in id is captured in the lambda and passed on
    // to unbindCompletion.
    val onUnbind: ((BaizeDevice) -> Unit)? = accountId?.let { userId ->
        { device ->
            val requestScope = viewModel.api.captureMembershipScope()
            unbinding.value = true
            unbindError.value = null
            // The completion is launched in the composition's scope, so it is cancelled if the
            // screen has left composition by the time the callback fires.
            viewModel.unbindDevice(device.id) { success ->
                scope.launch { unbindCompletion(viewModel, userId, requestScope, success, onBack, unbinding, unbindError) }
            }
        }
    }
    // The page's loading flag drives the refresh indicator, and pulling calls page.refresh.
    DetailPage("幼灵详情", onBack, refreshing = page.loading, onRefresh = page.refresh) {
        DeviceDetailBody(page.device, page.error, unbinding.value, onUnbind, showUnbind, unbindError.value)
        // The shortcuts appear only once a device is loaded, and both routes use that device's id.
        page.device?.let { device ->
            Spacer(Modifier.height(14.dp))
            GlassPanel(Modifier.fillMaxWidth()) {
                MenuRow(BaizeIconSymbol.Settings, "幼灵设置", "名字、声音与亮度") { onOpenRoute("settings/${device.id}") }
                MenuRow(BaizeIconSymbol.Ota, "设备更新", "固件与动画资源") { onOpenRoute("updates/${device.id}") }
            }
        }
    }
    val device = page.device
    // The dialog needs both the flag and a loaded device. If the device becomes null, the dialog
    // hides but the flag stays set.
    if (showUnbind.value && device != null) {
        BaizeDialog(
            onDismissRequest = { showUnbind.value = false },
            title = "解除绑定 ${device.companionDisplayName}？",
            confirmText = "解除绑定",
            onConfirm = {
                showUnbind.value = false
                onUnbind?.invoke(device)
            },
            dismissText = "取消",
            destructive = true,
        ) {
            Text("解绑后，这只幼灵的对话、日记和记忆将不再显示在此账号下。", color = secondaryMuted, fontSize = 13.sp)
        }
    }
}

/** The device's picture, name, identity and live status. */
@Composable
internal fun DeviceProfile(device: BaizeDevice, petName: String) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(96.dp), contentAlignment = Alignment.Center) {
            CompanionArtwork(device = device, modifier = Modifier.fillMaxSize(), showBackdrop = false)
        }
        Text(device.companionDisplayName, color = secondaryInk, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // The given pet name and the device's identity label are joined by a middle dot.
        Text("$petName · ${device.identityLabel}", color = secondaryMuted, fontSize = 12.sp, textAlign = TextAlign.Center)
        DeviceConnectionBatteryStatus(device, detail = true)
    }
}

/** A label on the left and its value on the right. */
@Composable
internal fun DeviceInformationRow(label: String, value: String) {
    // SpaceBetween pushes the value to the right edge. TextAlign.End keeps a wrapped value aligned
    // to the right.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = secondaryMuted, fontSize = 13.sp)
        Text(value, color = secondaryInk, fontSize = 14.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.End)
    }
}
