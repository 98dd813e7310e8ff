/*
 * Renders a numbered checklist of the phone prerequisites for provisioning (Wi-Fi, connection
 * permission, Bluetooth and, when reported, location), followed by a final search step. Each row
 * reads its availability from ProvisioningPrerequisites, and only the row matching
 * firstUnreadyCheck is expanded with guidance and action buttons. The panel keeps no state of its
 * own: the Wi-Fi confirmation comes in as wifiConfirmed, and every button reports back through the
 * confirmWifi, requestPermission, openSettings or refresh callbacks. Each row carries a test tag
 * built from its check name.
 */
package com.garnonex.baize.ui.screens

import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garnonex.baize.data.ProvisioningAvailability
import com.garnonex.baize.data.ProvisioningCheck
import com.garnonex.baize.data.ProvisioningPermissionAction
import com.garnonex.baize.data.ProvisioningPrerequisites
import com.garnonex.baize.data.firstUnreadyCheck
import com.garnonex.baize.ui.BaizePrimaryAction
import com.garnonex.baize.ui.BaizeSecondaryAction
import com.garnonex.baize.ui.GlassPanel
import com.garnonex.baize.ui.secondaryDeepBlue
import com.garnonex.baize.ui.secondaryInk
import com.garnonex.baize.ui.secondaryMuted
import com.garnonex.baize.ui.secondarySoftBlue
import com.garnonex.baize.ui.theme.BaizeUi

/**
 * openSettings receives an android.provider.Settings action string. permissionAction decides
 * whether the permission row asks in-app or sends the user to the app's details screen.
 */
@Composable
fun ProvisioningPreflightPanel(
    prerequisites: ProvisioningPrerequisites,
    wifiConfirmed: Boolean,
    confirmWifi: (Boolean) -> Unit,
    requestPermission: () -> Unit,
    openSettings: (String) -> Unit,
    refresh: () -> Unit,
    permissionAction: ProvisioningPermissionAction = ProvisioningPermissionAction.FIRST_REQUEST,
) {
    // This decides the single expanded row and whether the final search step is highlighted, so it
    // is passed the same wifiConfirmed used for each row's ready flag.
    val firstUnready = prerequisites.firstUnreadyCheck(wifiConfirmed)
    val checks = buildList {
        add(Triple(ProvisioningCheck.WIFI, "手机 Wi-Fi", prerequisites.wifi))
        add(Triple(ProvisioningCheck.PERMISSION, "设备连接权限", prerequisites.permission))
        add(Triple(ProvisioningCheck.BLUETOOTH, "手机蓝牙", prerequisites.bluetooth))
        // Location is added only when it is non-null, so the list has three or four rows and the
        // step numbers run 1 to 3 or 1 to 4.
        prerequisites.location?.let { add(Triple(ProvisioningCheck.LOCATION, "系统定位", it)) }
    }
    GlassPanel(
        Modifier.fillMaxWidth().testTag("provisioning-preflight"),
    ) {
        Column {
            // The row position becomes the step number shown in an unready row's circle, so
            // Bluetooth, the third row, shows 3.
            checks.forEachIndexed { index, (check, label, availability) ->
                // Wi-Fi state the system cannot report counts as ready once the user confirmed it
                val ready = availability == ProvisioningAvailability.ENABLED
                    || (check == ProvisioningCheck.WIFI && availability == ProvisioningAvailability.UNKNOWN && wifiConfirmed)
                // Each check appears once in the list, so at most one row is active, and none is
                // active when firstUnready is null.
                val active = check == firstUnready
                Row(
                    Modifier.fillMaxWidth().testTag("preflight-${check.name.lowercase()}"),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            Modifier.size(26.dp)
                                .background(if (ready) secondaryDeepBlue else secondarySoftBlue, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("${if (ready) "✓" else index + 1}", color = if (ready) Color.White else if (active) secondaryDeepBlue else secondaryMuted)
                        }
                        // The connector below the circle is stretched to 70 dp on the active row
                        // to sit beside the extra guidance text and buttons.
                        Box(Modifier.width(2.dp).height(if (active) 70.dp else 40.dp).background(secondarySoftBlue))
                    }
                    Column(
                        Modifier.weight(1f).padding(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(label, color = if (ready || active) secondaryInk else secondaryMuted, fontSize = BaizeUi.sectionTitle, fontWeight = FontWeight.SemiBold)
                        Text(
                            if (ready) "已就绪" else when (availability) {
                                ProvisioningAvailability.CHECKING -> "检查中"
                                ProvisioningAvailability.UNKNOWN -> "无法确认"
                                ProvisioningAvailability.UNSUPPORTED -> "不支持"
                                else -> "待开启"
                            },
                            color = secondaryMuted,
                            fontSize = BaizeUi.body,
                        )
                        if (active) {
                            // This when is used as a value with no else branch, so each
                            // ProvisioningCheck value needs its own guidance here.
                            val guidance = when (check) {
                                // Only Wi-Fi takes its guidance from the prerequisites; the other
                                // rows use fixed text.
                                ProvisioningCheck.WIFI -> prerequisites.guidance
                                ProvisioningCheck.PERMISSION -> "请允许设备连接权限，以便发现和安全连接幼灵。"
                                // The Bluetooth text differs between a known-off radio (DISABLED)
                                // and any other unready state.
                                ProvisioningCheck.BLUETOOTH -> if (availability == ProvisioningAvailability.DISABLED) "请开启手机蓝牙，以便连接附近的幼灵。" else "暂时无法确认蓝牙状态，请重新检查。"
                                ProvisioningCheck.LOCATION -> "这台旧版 Android 需要系统定位开关来发现附近蓝牙设备。"
                            }
                            Text(guidance, color = secondaryMuted, fontSize = BaizeUi.body)
                            when (check) {
                                ProvisioningCheck.WIFI -> {
                                    // When Wi-Fi state cannot be read, the user gets both a
                                    // settings shortcut and a confirm button. The confirm button
                                    // calls confirmWifi(true), which makes the row ready once the
                                    // caller passes it back as wifiConfirmed.
                                    if (availability == ProvisioningAvailability.UNKNOWN) {
                                        BaizeSecondaryAction("检查 Wi-Fi 设置", modifier = Modifier.testTag("preflight-wifi-settings")) { openSettings(Settings.ACTION_WIFI_SETTINGS) }
                                        BaizePrimaryAction("我已开启Wi-Fi", modifier = Modifier.testTag("preflight-wifi-confirm")) { confirmWifi(true) }
                                    } else if (availability == ProvisioningAvailability.DISABLED) {
                                        BaizePrimaryAction("去开启", modifier = Modifier.testTag("preflight-wifi-settings")) { openSettings(Settings.ACTION_WIFI_SETTINGS) }
                                    }
                                }
                                // A permission button appears only for PERMISSION_REQUIRED. The
                                // default FIRST_REQUEST value and any value other than
                                // APPLICATION_SETTINGS call requestPermission.
                                ProvisioningCheck.PERMISSION -> if (availability == ProvisioningAvailability.PERMISSION_REQUIRED) {
                                    if (permissionAction == ProvisioningPermissionAction.APPLICATION_SETTINGS) {
                                        BaizePrimaryAction("去开启", modifier = Modifier.testTag("preflight-app-settings")) { openSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS) }
                                    } else {
                                        BaizePrimaryAction("允许权限", modifier = Modifier.testTag("preflight-permission-request"), onClick = requestPermission)
                                    }
                                }
                                ProvisioningCheck.BLUETOOTH -> if (availability == ProvisioningAvailability.DISABLED) {
                                    BaizePrimaryAction("去开启", modifier = Modifier.testTag("preflight-bluetooth-settings")) { openSettings(Settings.ACTION_BLUETOOTH_SETTINGS) }
                                }
                                // Location treats UNKNOWN like DISABLED and offers the settings
                                // button. Because UNKNOWN also matches the refresh rule below, it
                                // shows both buttons.
                                ProvisioningCheck.LOCATION -> if (
                                    availability == ProvisioningAvailability.DISABLED || availability == ProvisioningAvailability.UNKNOWN
                                ) {
                                    BaizePrimaryAction("去开启", modifier = Modifier.testTag("preflight-location-settings")) {
                                        openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                    }
                                }
                            }
                            // Refresh appears for any check still CHECKING, and for UNKNOWN on
                            // every check except Wi-Fi, which resolves UNKNOWN through its own
                            // confirm button instead.
                            if (availability == ProvisioningAvailability.CHECKING
                                || (availability == ProvisioningAvailability.UNKNOWN && check != ProvisioningCheck.WIFI)
                            ) {
                                BaizeSecondaryAction("重新检查", modifier = Modifier.testTag("preflight-refresh"), onClick = refresh)
                            }
                        }
                    }
                }
            }
            // The closing search step has no number and only a hollow ring. It turns deep blue
            // only when every listed check is ready, meaning firstUnready is null.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(26.dp).border(2.dp, secondarySoftBlue, CircleShape))
                Text("搜索附近幼灵", color = if (firstUnready == null) secondaryDeepBlue else secondaryMuted, fontSize = BaizeUi.sectionTitle, fontWeight = FontWeight.SemiBold)
            }
            // The return-from-settings note shows only while some check is still unready.
            if (firstUnready != null) {
                Spacer(Modifier.height(16.dp))
                Text(
                    "从系统设置返回后会自动检查，已选幼灵和已填信息保留。",
                    color = secondaryMuted,
                    fontSize = BaizeUi.supporting,
                )
            }
        }
    }
}
