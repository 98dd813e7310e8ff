/*
 * Shows the signed-in user's companion devices so one can be picked as current, with entry points
 * for adding and managing devices. It reads everything from the view model's state flow and asks
 * it to reload when the signed-in user changes. Loading and error states replace the whole page
 * body. Otherwise it shows a hint, an optional search field, the device rows and two action rows.
 * Choosing a device, adding, managing and going back are all handed to the caller's callbacks.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.DeviceLoadState
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.BaizeStateKind
import com.garnonex.baize.ui.BaizeStatePanel
import com.garnonex.baize.ui.CompanionArtwork
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.SemanticIconId
import com.garnonex.baize.ui.companionDisplayName
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryHairline
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondarySoftBlue

@Composable
fun DeviceSelectionScreen(
    viewModel: BaizeViewModel,
    onBack: () -> Unit,
    onSelect: (String) -> Unit,
    onAdd: () -> Unit,
    onManage: () -> Unit
) {
    val state by viewModel.state.collectAsState()
    // Keying on the user id resets the query to empty whenever a different user signs in, while
    // rememberSaveable keeps it across configuration changes for the same user.
    val query = rememberSaveable(state.user?.id) { mutableStateOf("") }
    // Runs on first composition and again only when the user id changes; a null user skips the
    // load, so a signed-out screen stays on whatever load state it already holds.
    LaunchedEffect(state.user?.id) { if (state.user != null) viewModel.loadHome() }
    DetailPage("切换幼灵", onBack) {
        // Only Loading and Error take over the body; every other load state falls to the list
        // branch, including one with zero devices.
        when (state.devicesLoadState) {
            DeviceLoadState.Loading -> BaizeStatePanel(
                kind = BaizeStateKind.Loading,
                title = "正在加载你的幼灵",
                detail = "请稍候。"
            )
            DeviceLoadState.Error -> BaizeStatePanel(
                kind = BaizeStateKind.Error,
                title = "暂时无法加载幼灵列表",
                detail = state.devicesError.orEmpty(),
                actionLabel = "重新加载",
                onAction = viewModel::loadHome
            )
            else -> {
                Text(
                    text = when (state.devices.size) {
                        0 -> "添加第一只幼灵，开始你们的陪伴。"
                        1 -> "你现在有一只幼灵，之后可以在这里切换。"
                        else -> "选择想查看的幼灵，会员与灵力仍由账号共享。"
                    },
                    color = secondaryMuted,
                    fontSize = 13.sp
                )
                Spacer(Modifier.height(18.dp))
                // This threshold must match the one in the filter below. When the list drops from
                // 10 devices to 9, the field disappears and the filter ignores the saved query, so
                // all 9 show. The query is still kept and applies again if the count returns to
                // 10.
                if (state.devices.size >= 10) {
                    OutlinedTextField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("switch-search"),
                        singleLine = true,
                        label = { Text("检索（名称，标识尾号）") },
                        shape = RoundedCornerShape(14.dp)
                    )
                    Spacer(Modifier.height(16.dp))
                }
                // The count is the full list size, not the number left after filtering.
                Text("我的幼灵 · ${state.devices.size} 只", color = secondaryMuted, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                // The search query only narrows the list once there are ten or more devices.
                val visibleDevices = state.devices.filter { device ->
                    state.devices.size < 10 ||
                        device.companionDisplayName.contains(query.value.trim(), ignoreCase = true) ||
                        device.displayName.contains(query.value.trim(), ignoreCase = true) ||
                        device.macSuffix.contains(query.value.trim(), ignoreCase = true)
                }
                // The query is trimmed before matching, and a blank query matches every device
                // because any string contains the empty string. A query such as " 3a " becomes
                // "3a" and matches a tail of "…3A" case-insensitively. If nothing matches, this
                // panel renders empty.
                GlassPanel(Modifier.fillMaxWidth()) {
                    // Selection is judged by id against the state's selectedDeviceId. This screen
                    // only reports the chosen id through onSelect and does not change the
                    // selection itself.
                    visibleDevices.forEachIndexed { index, device ->
                        SelectionDeviceRow(
                            device = device,
                            selected = device.id == state.selectedDeviceId,
                            onClick = { onSelect(device.id) }
                        )
                        // Dividers go only between rows, so 3 visible devices give 2 dividers.
                        if (index != visibleDevices.lastIndex) {
                            HorizontalDivider(color = secondaryHairline)
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // The action panel is shown in every list state, even with no devices, so the
                // first device can be added from here.
                GlassPanel(Modifier.fillMaxWidth()) {
                    SelectionActionRow(
                        icon = SemanticIconId.Add,
                        title = "添加新幼灵",
                        detail = "生成绑定二维码，完成后自动回到这里。",
                        onClick = onAdd
                    )
                    HorizontalDivider(color = secondaryHairline)
                    SelectionActionRow(
                        icon = SemanticIconId.Device,
                        title = "管理已有幼灵",
                        detail = "命名和更换头像现在都在详情页完成。",
                        onClick = onManage
                    )
                }
            }
        }
    }
}

@Composable
private fun SelectionDeviceRow(
    device: BaizeDevice,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The current device gets no click handler, so tapping it never calls onSelect. The selected
    // semantics expose the state to accessibility services, and the test tag differs for the
    // current row and the others.
    Row(Modifier.fillMaxWidth()
        .then(if (selected) Modifier else Modifier.clickable(role = Role.Button, onClick = onClick))
        .semantics { this.selected = selected }
        .testTag(if (selected) "switch-current-device" else "switch-device-${device.id}")
        .heightIn(min = 76.dp)
        .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(Modifier.size(46.dp), contentAlignment = Alignment.Center) {
            CompanionArtwork(
                device = device,
                modifier = Modifier.fillMaxSize(),
                showBackdrop = false
            )
        }
        // The weight makes this column take the remaining width, keeping the badge or chevron at
        // the row's end; the name is cut to one line with an ellipsis.
        Column(Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(device.companionDisplayName,
                color = secondaryInk, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The status is matched against exact lowercase strings. Any other value, including
            // null or a different case, shows the unknown label.
            Text(
                text = "${when (device.resolvedOnlineStatus) {
                    "online" -> "在线"
                    "offline" -> "离线"
                    else -> "状态未知"
                }} · 尾号 ${device.macSuffix}",
                color = secondaryMuted,
                fontSize = 12.sp
            )
        }
        // The trailing element mirrors the click behaviour: a badge for the current device and a
        // chevron for the rows that can be tapped.
        if (selected) {
            Text("当前", color = secondaryDeepBlue, fontSize = 12.sp,
                modifier = Modifier.background(secondarySoftBlue, RoundedCornerShape(9.dp))
                .padding(horizontal = 8.dp, vertical = 5.dp))
        } else {
            BaizeIcon(SemanticIconId.Chevron, size = 16.dp, color = secondaryMuted)
        }
    }
}

@Composable
private fun SelectionActionRow(
    icon: SemanticIconId,
    title: String,
    detail: String,
    onClick: () -> Unit
) {
    // Unlike device rows, action rows are always clickable.
    Row(Modifier.fillMaxWidth()
        .clickable(role = Role.Button, onClick = onClick)
        .heightIn(min = 64.dp)
        .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // A 20dp corner radius on a 40dp box makes the icon backdrop a full circle.
        Box(Modifier.size(40.dp).background(secondarySoftBlue, RoundedCornerShape(20.dp)), contentAlignment = Alignment.Center) {
            BaizeIcon(icon, size = 20.dp, color = secondaryDeepBlue)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = secondaryInk, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(detail, color = secondaryMuted, fontSize = 12.sp)
        }
        BaizeIcon(SemanticIconId.Chevron, size = 16.dp, color = secondaryMuted)
    }
}
