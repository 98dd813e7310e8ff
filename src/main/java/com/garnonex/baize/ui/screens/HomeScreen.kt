/*
 * Builds the home tab from AppState by deriving the selected device, the new-user task progress,
 * intimacy, spirit power and companion status, then hands them, together with an inline spirit
 * power row, to HomeScreenMenuContent. The composable invokes that content at once. Four saveable
 * flags decide which of the dialogs below are shown, and the row, the menu content and the dialogs
 * flip them. Taps are forwarded to callbacks, and results only come back through a later AppState.
 * While the tab is active and a device is selected, an effect refreshes the task progress.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garnonex.baize.AppState
import com.garnonex.baize.DeviceLoadState
import com.garnonex.baize.data.CompanionStatus
import com.garnonex.baize.data.NewUserTaskHomeEntry
import com.garnonex.baize.data.UserIntimacy
import com.garnonex.baize.data.canUseSpiritDewItem
import com.garnonex.baize.data.intimacyProgress
import com.garnonex.baize.data.spiritPowerLabel
import com.garnonex.baize.data.spiritPowerRules
import com.garnonex.baize.ui.BaizeDialog
import com.garnonex.baize.ui.DeviceConnectionBatteryStatus
import com.garnonex.baize.ui.resolvedPetName
import com.garnonex.baize.ui.theme.DeepBlue
import com.garnonex.baize.ui.theme.Ink
import com.garnonex.baize.ui.theme.Muted

/**
 * The home tab: the selected device's companion, its status and intimacy, and the spirit power
 * actions (check-in, spirit dew to use, the daily task), with the quick menu to the other pages.
 */
@Composable
fun HomeScreen(
    state: AppState,
    onOpenNewUserTask: () -> Unit,
    onAddDevice: () -> Unit,
    onRefreshDevices: () -> Unit,
    onOpenSwitchDevices: () -> Unit,
    onOpenSettings: (String) -> Unit,
    showQuickMenu: Boolean,
    onShowQuickMenu: (Boolean) -> Unit,
    onCheckInSpiritPower: () -> Unit,
    onClearSpiritPowerMessage: () -> Unit,
    onLoadSpiritPowerItems: () -> Unit,
    onRedeemSpiritPowerItem: (String) -> Unit,
    onClaimSpiritPowerTask: () -> Unit,
    onOpenSpiritPowerGuide: () -> Unit,
    onOpenSupport: () -> Unit,
    onRefreshNewUserTaskProgress: suspend () -> Unit,
    isVisualPreview: Boolean,
    isActive: Boolean,
) {
    // May be null. The menu content, the pet name fallback and the device status dialog each
    // handle the no-device case separately.
    val device = state.selectedDevice
    // rememberSaveable keeps these dialog flags across configuration changes and process
    // recreation, so an open dialog reopens after rotation.
    val showPreparation = rememberSaveable { mutableStateOf(false) }
    val showDeviceStatus = rememberSaveable { mutableStateOf(false) }
    val showSpiritPower = rememberSaveable { mutableStateOf(false) }
    val showSpiritPowerHelp = rememberSaveable { mutableStateOf(false) }
    // Progress counts only for the signed-in account and the selected device.
    val progress = state.newUserTaskProgress
        ?.takeIf { it.accountId == state.user?.id && it.deviceId == device?.id }
    // The keys restart the effect, cancelling any running refresh, whenever the account, the
    // device or the tab's activity changes. When the tab is inactive or has no device, the restart
    // does nothing.
    LaunchedEffect(state.user?.id, device?.id, isActive) {
        if (isActive && device != null) homeScreenRefresh(onRefreshNewUserTaskProgress)
    }
    // A blank placeholder with zero values lets intimacyProgress and the card render when no user
    // is signed in.
    val intimacy = state.user?.intimacy ?: UserIntimacy("", 0, 0, null, null)
    // Prefers the spiritPower field and falls back to energy. With no user it stays null, which
    // shows a dew count of 0 and leaves check-in enabled.
    val power = state.user?.spiritPower ?: state.user?.energy
    // spiritPowerProgress from this status drives the bar in the row below.
    val status = CompanionStatus.from(state.user)
    // A composable lambda rather than direct content, so HomeScreenMenuContent decides where the
    // row appears.
    val actions: @Composable () -> Unit = {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(22.dp))
                .padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 6.dp)
                .testTag("home-spirit-power"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label and bar whatever width the help icon and the two buttons
            // leave.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(spiritPowerLabel(power), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The lambda form reads the progress when the indicator draws rather than when the
                // row is composed.
                LinearProgressIndicator(
                    progress = { status.spiritPowerProgress },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape),
                    color = DeepBlue,
                    trackColor = Color(0xFFEEF0F6),
                )
            }
            // Receives the help dialog flag read further down; the returned composable is invoked
            // in place.
            HomeScreenPowerHelp(showSpiritPowerHelp)()
            // Enabled only when today's check-in is not recorded (a null power counts as not
            // recorded) and no check-in request is already in flight, so repeated taps cannot send
            // a second one.
            TextButton(
                onClick = onCheckInSpiritPower,
                enabled = power?.checkedInToday != true && !state.isCheckingInSpiritPower,
                modifier = Modifier.testTag("home-check-in"),
            ) { Text(if (power?.checkedInToday == true) "已签到" else "签到") }
            // The load is requested before the dialog opens, so the dialog may first show the
            // previous or empty item list until state.spiritPowerItems updates.
            TextButton(
                onClick = {
                    onLoadSpiritPowerItems()
                    showSpiritPower.value = true
                },
                modifier = Modifier.testTag("home-spirit-dew"),
            ) { Text("灵露 ${power?.spiritDewCount ?: 0}") }
        }
    }
    // Returns a composable that is invoked immediately. confirmedEmpty is true only for
    // DeviceLoadState.Empty, so a load still running or failing is not shown as "no device". The
    // task entry falls back to Hidden when the progress belongs to another account or device.
    HomeScreenMenuContent(
        showQuickMenu = showQuickMenu,
        hasQuickMenuActions = true,
        onQuickMenuVisibilityChange = onShowQuickMenu,
        device = device,
        state = state,
        confirmedEmpty = state.devicesLoadState == DeviceLoadState.Empty,
        onBind = onAddDevice,
        onRetry = onRefreshDevices,
        showPreparation = showPreparation,
        actions = actions,
        localPreview = isVisualPreview,
        heroActive = isActive,
        petName = device?.resolvedPetName ?: "幼灵",
        heroForceFailure = false,
        showDeviceStatus = showDeviceStatus,
        onSwitchDevice = onOpenSwitchDevices,
        intimacy = intimacy,
        relationshipProgress = intimacyProgress(intimacy),
        taskEntry = progress?.homeEntry ?: NewUserTaskHomeEntry.Hidden,
        onNewUserTask = onOpenNewUserTask,
        progress = progress,
        onSettings = onOpenSettings,
        canAddFromMenu = true,
    )()
    // Confirming closes the dialog before starting the add flow; "稍后" and an outside tap only
    // close it.
    if (showPreparation.value) {
        BaizeDialog(
            onDismissRequest = { showPreparation.value = false },
            title = "添加前需要准备",
            confirmText = "开始添加",
            onConfirm = {
                showPreparation.value = false
                onAddDevice()
            },
            dismissText = "稍后",
        ) {
            Text("· 幼灵已开机并在手机附近\n· 手机已打开蓝牙，并连接 2.4GHz Wi-Fi\n· 准备好 Wi-Fi 密码", color = Muted)
        }
    }
    // The device check keeps DeviceConnectionBatteryStatus from getting null. If the device
    // disappears, the dialog hides while the flag stays set.
    if (showDeviceStatus.value && device != null) {
        // The dismiss button closes the dialog and then opens support; an outside tap only closes
        // it.
        BaizeDialog(
            onDismissRequest = { showDeviceStatus.value = false },
            title = "设备状态",
            confirmText = "知道了",
            onConfirm = { showDeviceStatus.value = false },
            dismissText = "联系客服",
            onDismiss = {
                showDeviceStatus.value = false
                onOpenSupport()
            },
        ) {
            DeviceConnectionBatteryStatus(device, detail = true)
        }
    }
    // The secondary button closes the help and opens the spirit power guide.
    if (showSpiritPowerHelp.value) {
        BaizeDialog(
            onDismissRequest = { showSpiritPowerHelp.value = false },
            title = "灵力值说明",
            confirmText = "知道了",
            onConfirm = { showSpiritPowerHelp.value = false },
            dismissText = "今日运势",
            onDismiss = {
                showSpiritPowerHelp.value = false
                onOpenSpiritPowerGuide()
            },
        ) {
            Text(spiritPowerRules(power), color = Muted)
        }
    }
    // close serves both the outside tap and the confirm button, so either way the last redeem or
    // claim message is cleared and not shown when the dialog next opens.
    if (showSpiritPower.value) {
        val close = {
            showSpiritPower.value = false
            onClearSpiritPowerMessage()
        }
        BaizeDialog(onDismissRequest = close, title = spiritPowerLabel(power), confirmText = "完成", onConfirm = close) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("每日签到，领取灵露", Modifier.weight(1f), color = Ink)
                // Uses the same enable rule as the check-in button, so claiming here and checking
                // in on the row are blocked together once checkedInToday is true.
                TextButton(
                    onClick = onClaimSpiritPowerTask,
                    enabled = power?.checkedInToday != true && !state.isCheckingInSpiritPower,
                ) { Text(if (power?.checkedInToday == true) "已领取" else "领取") }
            }
            // The error is drawn above the list. With an error and no items, the empty-backpack
            // line appears below it as well.
            state.spiritPowerItemsError?.let { Text(it, color = Muted) }
            // No loading flag is consulted, so this line also shows while the items requested by
            // the dew button are still arriving.
            if (state.spiritPowerItems.isEmpty()) Text("背包里还没有灵露", color = Muted)
            state.spiritPowerItems.forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The amount and expiry are shown as the item carries them, with no
                    // reformatting.
                    Text("${item.name} +${item.amount}（${item.expiresOn} 前有效）", Modifier.weight(1f), color = Ink)
                    // canUseSpiritDewItem decides per item from the current power, so each row's
                    // button can be enabled or disabled separately.
                    TextButton(
                        onClick = { onRedeemSpiritPowerItem(item.id) },
                        enabled = canUseSpiritDewItem(power, item),
                    ) { Text("使用") }
                }
            }
            // Appears under the list and stays until close clears it.
            state.spiritPowerMessage?.let { Text(it, color = DeepBlue) }
        }
    }
}

/** The intimacy title and its progress text on one line of the home intimacy card. */
@Composable
internal fun HomeIntimacyLabels(title: String, progressLabel: String) {
    // The title takes the leftover width and is held to one line, so a long title cannot push the
    // progress label off the row.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(progressLabel, color = Muted, fontSize = 13.sp)
    }
}

/** Title of the home footer entry (the first companion tasks or the relationship). */
@Composable
internal fun HomeRelationshipTitle(title: String) {
    Text(title, color = Ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}
