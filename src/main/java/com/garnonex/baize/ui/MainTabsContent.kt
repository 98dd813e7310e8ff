/*
 * Wires the home screen to the app: navigation callbacks become route strings for onRoute, data
 * actions call the view model directly, and the caller-owned quick-menu and tab state is read here
 * and written back through callbacks.
 */
package com.garnonex.baize.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.garnonex.baize.AppState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.HomeScreen

@Composable
internal fun HomeTabContent(
    viewModel: BaizeViewModel,
    state: AppState,
    selectedTab: MutableState<MainTab>,
    quickMenuExpanded: MutableState<Boolean>,
    onRoute: (String) -> Unit,
) {
    // isActive is true only while Home is the selected tab; the settings route embeds the sn
    // value, so an sn of ABC gives settings/ABC.
    HomeScreen(
        state = state,
        onOpenNewUserTask = { onRoute(PublicAppRoute.NewUserTask.path) },
        onAddDevice = { onRoute("add") },
        onRefreshDevices = viewModel::loadHome,
        onOpenSwitchDevices = { onRoute("switch-devices") },
        onOpenSettings = { sn -> onRoute("settings/$sn") },
        showQuickMenu = quickMenuExpanded.value,
        onShowQuickMenu = { quickMenuExpanded.value = it },
        onCheckInSpiritPower = viewModel::checkInSpiritPower,
        onClearSpiritPowerMessage = viewModel::clearSpiritPowerMessage,
        onLoadSpiritPowerItems = viewModel::loadSpiritPowerItems,
        onRedeemSpiritPowerItem = viewModel::redeemSpiritPowerItem,
        onClaimSpiritPowerTask = viewModel::claimSpiritPowerTask,
        onOpenSpiritPowerGuide = { onRoute("fortune") },
        onOpenSupport = { onRoute("support") },
        onRefreshNewUserTaskProgress = { viewModel.refreshNewUserTaskProgress() },
        isVisualPreview = viewModel.isVisualPreview,
        isActive = selectedTab.value == MainTab.Home,
    )
}
