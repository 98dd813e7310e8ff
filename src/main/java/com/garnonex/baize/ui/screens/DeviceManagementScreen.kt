/*
 * Lists the account's bound devices from the view model state. It reloads home data whenever the
 * signed-in user changes, and asks for an update notice for each device whenever the set of device
 * ids changes. The body shows loading, then error, then empty, then the list, checked in that
 * order. Each row is built by DeviceManagementRowContent, which receives pendingUnbind. Setting
 * pendingUnbind opens the confirmation dialog, and confirming clears it and calls
 * viewModel.unbindDevice without a callback. DeviceManagementAction draws one tappable shortcut
 * tile with an optional update dot.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.DeviceLoadState
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.ui.BaizeDialog
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.BaizeStateKind
import com.garnonex.baize.ui.BaizeStatePanel
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.UpdateNoticeDot
import com.garnonex.baize.ui.companionDisplayName
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondarySoftBlue

/**
 * The bound devices, each with its shortcuts and an unbind button; unbinding asks first and then
 * goes through the view model.
 */
@Composable
fun DeviceManagementScreen(
    viewModel: BaizeViewModel,
    onNavigate: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Kept as the State object rather than its value, so it can be passed whole to the row
    // builder.
    val state = viewModel.state.collectAsState()
    // Null means no dialog. A device here is the one awaiting confirmation.
    val pendingUnbind = remember { mutableStateOf<BaizeDevice?>(null) }
    // Runs on first composition and again on sign-in, sign-out or a change of account. While
    // signed out it does nothing.
    LaunchedEffect(state.value.user?.id) {
        if (state.value.user != null) viewModel.loadHome()
    }
    // Keyed on the list of ids, so adding, removing or reordering devices asks again for every
    // device. Changes to other device fields do not.
    LaunchedEffect(state.value.devices.map { it.id }) {
        state.value.devices.forEach { viewModel.requestUpdateNotice(it.id) }
    }
    DetailPage("管理幼灵", onBack) {
        when {
            // Loading is checked first, so an empty list during a load shows the loading panel
            // rather than the empty one.
            state.value.devicesLoadState == DeviceLoadState.Loading -> BaizeStatePanel(
                kind = BaizeStateKind.Loading,
                title = "正在加载你的幼灵",
                detail = "请稍候。",
            )
            // The retry action calls loadHome again. A null devicesError shows as an empty detail.
            state.value.devicesLoadState == DeviceLoadState.Error -> BaizeStatePanel(
                kind = BaizeStateKind.Error,
                title = "暂时无法加载幼灵列表",
                detail = state.value.devicesError.orEmpty(),
                actionLabel = "重新加载",
                onAction = viewModel::loadHome,
            )
            // Reached only when the load state is neither Loading nor Error.
            state.value.devices.isEmpty() -> BaizeStatePanel(
                kind = BaizeStateKind.Empty,
                title = "还没有绑定幼灵",
                detail = "添加第一只幼灵，开始你们的陪伴。",
                actionLabel = "添加幼灵",
                onAction = { onNavigate("add") },
            )
            else -> Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The general error in state.error shows above the list, separately from
                // devicesError.
                state.value.error?.let { Text(it, color = androidx.compose.ui.graphics.Color(0xFFC74350), fontSize = 12.sp) }
                state.value.devices.forEach { device ->
                    GlassPanel(Modifier.fillMaxWidth()) {
                        // DeviceManagementRowContent returns a composable lambda, and the trailing
                        // () invokes it at once inside the panel.
                        DeviceManagementRowContent(device, onNavigate, state, pendingUnbind)()
                    }
                }
            }
        }
        // Added after whichever branch was chosen.
        Spacer(Modifier.height(16.dp))
    }
    // Placed outside DetailPage, so the dialog is not part of the page's scrolling content.
    pendingUnbind.value?.let { device ->
        BaizeDialog(
            onDismissRequest = { pendingUnbind.value = null },
            title = "解除绑定 ${device.companionDisplayName}？",
            confirmText = "解除绑定",
            onConfirm = {
                pendingUnbind.value = null
                viewModel.unbindDevice(device.id)
            },
            dismissText = "取消",
            destructive = true,
        ) {
            // The same warning text is shown on the device detail screen's unbind dialog.
            Text("解绑后，这只幼灵的对话、日记和记忆将不再显示在此账号下。", color = secondaryMuted, fontSize = 13.sp)
        }
    }
}

/** One shortcut under a device row: icon over label, with the update dot when hasUpdate. */
@Composable
internal fun DeviceManagementAction(
    label: String,
    symbol: BaizeIconSymbol,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    hasUpdate: Boolean = false,
    onClick: () -> Unit,
) {
    // The Box lets the update dot sit over the tile's top-right corner.
    Box(modifier) {
        // clickable comes before padding, so the whole rounded tile, padding included, responds to
        // taps. When enabled is false the tile looks the same but ignores taps.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp)
                .background(secondarySoftBlue.copy(alpha = 0.58f), RoundedCornerShape(14.dp))
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            BaizeIcon(symbol, color = secondaryDeepBlue, size = 20.dp)
            Text(label, color = secondaryDeepBlue, fontSize = 12.sp)
        }
        // The dot is placed 6dp inside the top-right corner.
        if (hasUpdate) UpdateNoticeDot(Modifier.align(Alignment.TopEnd).padding(6.dp))
    }
}
