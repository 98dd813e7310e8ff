/*
 * Renders a device's detail content from nullable inputs: a spinner while neither device nor error
 * is present, the error text if one exists, and, once a device exists, a profile panel, an
 * information panel and an unbind button. The button never calls onUnbind itself; it only sets the
 * caller-owned showUnbind flag to true. onUnbind only decides whether the button is enabled.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.formatDeviceInformationTime
import com.garnonex.baize.ui.BaizeSectionLabel
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.resolvedPetName
import com.garnonex.baize.ui.secondaryMuted

@Composable
internal fun DeviceDetailBody(
    device: BaizeDevice?,
    error: String?,
    unbinding: Boolean,
    onUnbind: ((BaizeDevice) -> Unit)?,
    showUnbind: MutableState<Boolean>,
    unbindError: String?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The spinner shows only when both are null. If both a device and an error are present,
        // the error and the device content render together.
        if (device == null && error == null) CircularProgressIndicator()
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        device?.let { d ->
            GlassPanel(Modifier.fillMaxWidth()) {
                DeviceProfile(d, d.resolvedPetName)
            }

            BaizeSectionLabel("设备资料", "连接与版本信息")
            GlassPanel(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    DeviceInformationRow("幼灵品种", d.resolvedPetName)
                    HorizontalDivider(color = secondaryMuted.copy(alpha = 0.15f))
                    // A null firmwareVersion falls back to a fixed placeholder label.
                    DeviceInformationRow(
                        "系统版本",
                        d.firmwareVersion ?: "待同步",
                    )
                    HorizontalDivider(color = secondaryMuted.copy(alpha = 0.15f))
                    // An exact status of "online" shows fixed text. Any other status formats
                    // lastOnlineAt instead.
                    DeviceInformationRow(
                        "最近在线",
                        if (d.resolvedOnlineStatus == "online") "刚刚在线"
                        else formatDeviceInformationTime(d.lastOnlineAt),
                    )
                    HorizontalDivider(color = secondaryMuted.copy(alpha = 0.15f))
                    DeviceInformationRow(
                        "绑定时间",
                        formatDeviceInformationTime(d.boundAt),
                    )
                }
            }

            // The button is disabled while unbinding is in progress or when no onUnbind callback
            // was supplied.
            TextButton(
                onClick = { showUnbind.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("device-unbind"),
                enabled = !unbinding && onUnbind != null,
            ) {
                // The label switches while unbinding is true.
                Text(
                    text = if (unbinding) "正在解绑…" else "解绑设备",
                    color = Color(0xFFC74350),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // This sits inside the device block, so an unbind error stays hidden whenever device
            // is null.
            unbindError?.let { message ->
                Text(
                    message,
                    color = Color(0xFFC74350),
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("device-unbind-error"),
                )
            }
        }
    }
}
