/*
 * Draws one device of a device management list as a Compose column with a tappable summary row, a
 * row of three shortcut actions and an unbind button. Every interaction goes outward: navigation
 * passes a route string built from the device id to onRoute, and unbinding only writes this device
 * into pendingUnbind. The shared AppState holder supplies the loading flag, the selected device
 * and the per-device update notices. While loading is true, every control here is given enabled
 * false. Each control carries a test tag ending in the device id, so tests can target one entry
 * among many.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garnonex.baize.AppState
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.ui.BaizeIcon
import com.garnonex.baize.ui.BaizeIconSymbol
import com.garnonex.baize.ui.SemanticIconId
import com.garnonex.baize.ui.companionDisplayName
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondarySoftBlue

// One entry of the device management list: summary row, shortcuts and unbind button.
internal class DeviceManagementRowContent(
    private val device: BaizeDevice,
    private val onRoute: (String) -> Unit,
    private val state: State<AppState>,
    private val pendingUnbind: MutableState<BaizeDevice?>
) {

    /**
     * The invoke operator lets a holder call an instance as if it were a composable function.
     * Reading state.value inside this body ties recomposition to changes in AppState, so the
     * enabled flags, the badge and the update markers follow the latest state.
     */
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The whole summary row is one click target, including the badge and chevron, and it
            // routes to "device/<id>". heightIn(56.dp) sets only a minimum height, so the row can
            // grow with larger text.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(56.dp)
                    .testTag("devices-detail-" + device.id)
                    .clickable(
                        enabled = state.value.loading.not(),
                        onClick = { onRoute.invoke("device/${device.id}") }
                    ),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f)
                        .background(secondarySoftBlue.copy(alpha = 0.58f), RoundedCornerShape(16.dp))
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only the exact string "online" counts as online. Any other value, including
                    // an unknown status, falls back to the muted colour.
                    val online = if (device.resolvedOnlineStatus == "online") {
                        Color(red = 0.25f, green = 0.63f, blue = 0.55f)
                    } else {
                        secondaryMuted
                    }
                    // Status dot on a faint halo of the same colour
                    Box(
                        modifier = Modifier.size(42.dp)
                            .background(online.copy(alpha = 0.18f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Box(
                            modifier = Modifier.size(12.dp)
                                .background(online, CircleShape)
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Text(
                            text = device.companionDisplayName,
                            color = secondaryInk,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // This uses the same "online" test as the dot colour above. If the status
                        // values change, both checks must change together or the dot and the label
                        // will disagree.
                        Text(
                            text = if (device.resolvedOnlineStatus == "online") "在线" else "离线",
                            color = secondaryMuted,
                            fontSize = 12.sp
                        )
                    }
                }
                // The badge appears only when the selected device in the state has this device's
                // id. With no selection, the safe call yields null, and the comparison is made
                // against that.
                if (device.id == state.value.selectedDevice?.id) {
                    Text(
                        text = "当前",
                        color = secondaryDeepBlue,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The chevron is purely visual; the click is handled by the row's clickable
                // modifier.
                BaizeIcon(
                    SemanticIconId.Chevron,
                    color = secondaryMuted,
                    size = 17.dp
                )
            }
            HorizontalDivider(
                color = secondarySoftBlue.copy(alpha = 0.7f)
            )
            // Each action takes weight(1f), so the three buttons split the width equally whatever
            // their label lengths.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // hasUpdate is true only when a notice exists for this id and its newThemes is
                // true. A missing entry or a null flag both give false through the == true
                // comparison.
                DeviceManagementAction(
                    label = "幼灵设置",
                    symbol = BaizeIconSymbol.Settings,
                    modifier = Modifier.weight(1f)
                        .testTag("devices-settings-" + device.id),
                    enabled = state.value.loading.not(),
                    hasUpdate = state.value.updateNotices[device.id]?.newThemes == true,
                    onClick = {
                        onRoute.invoke("settings/${device.id}")
                    }
                )
                // No hasUpdate argument is passed, so the network action relies on the parameter's
                // default.
                DeviceManagementAction(
                    label = "配置网络",
                    symbol = BaizeIconSymbol.Wifi,
                    modifier = Modifier.weight(1f)
                        .testTag("devices-network-" + device.id),
                    enabled = state.value.loading.not(),
                    onClick = {
                        onRoute.invoke("network/${device.id}")
                    }
                )
                // The marker here follows the firmware flag of the same notice entry, with the
                // same missing-or-null-gives-false rule as the settings action.
                DeviceManagementAction(
                    label = "设备更新",
                    symbol = BaizeIconSymbol.Ota,
                    modifier = Modifier.weight(1f)
                        .testTag("devices-updates-" + device.id),
                    enabled = state.value.loading.not(),
                    hasUpdate = state.value.updateNotices[device.id]?.firmware == true,
                    onClick = {
                        onRoute.invoke("updates/${device.id}")
                    }
                )
            }
            // Tapping this button does not unbind anything by itself. It stores this device in
            // pendingUnbind, which leaves the actual unbinding to whatever observes that state.
            TextButton(
                onClick = { pendingUnbind.value = device },
                modifier = Modifier.fillMaxWidth()
                    .heightIn(48.dp)
                    .testTag("devices-unbind-" + device.id),
                enabled = state.value.loading.not(),
                content = { Text("解除绑定") }
            )
        }
    }
}
