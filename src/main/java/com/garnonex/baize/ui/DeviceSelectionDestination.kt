/*
 * Shows the device selection screen and supplies four remembered callbacks, each built from a
 * local function: back pops the stack, choosing a device records it in the view model and then
 * pops, and add and manage push fixed routes. Each callback is kept across recompositions until
 * one of its keys changes.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.DeviceSelectionScreen

// 备忘：DeviceSelectionScreen 的 composable 装配
class DeviceSelectionDestination(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val onBack =
            remember(nav) {
                fun dismissDeviceSelection() {
                    nav.popBackStack()
                }
                ::dismissDeviceSelection
            }
        // Keyed on the view model as well as nav because this callback calls both; the device is
        // stored before popping, so the selection is recorded before this screen leaves the stack.
        val onSelectDevice =
            remember(nav, viewModel) {
                fun applyDeviceSelection(deviceId: String) {
                    viewModel.selectDevice(deviceId)
                    nav.popBackStack()
                }
                ::applyDeviceSelection
            }
        val onAddDevice =
            remember(nav) {
                fun navigateAddDevice() {
                    nav.navigate("add")
                }
                ::navigateAddDevice
            }
        val onOpenDevices =
            remember(nav) {
                fun navigateDeviceManagement() {
                    nav.navigate("devices")
                }
                ::navigateDeviceManagement
            }
        DeviceSelectionScreen(
            viewModel = viewModel,
            onBack = onBack,
            onSelect = onSelectDevice,
            onAdd = onAddDevice,
            onManage = onOpenDevices,
        )
    }
}
