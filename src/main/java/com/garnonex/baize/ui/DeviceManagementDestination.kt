/*
 * Shows the device management screen, handing it the shared view model, a callback that pushes
 * whatever route string the screen supplies, and a back callback that pops the stack.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.DeviceManagementScreen

class DeviceManagementDestination(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Both actions are remembered per controller, so recomposition reuses the same callback
        // instances and rebuilds them only when the controller changes.
        val onNavigate = remember(nav) { DeviceManagementNavigateAction(controller = nav) }
        val onBack = remember(nav) { DeviceManagementBackAction(controller = nav) }
        DeviceManagementScreen(
            viewModel = viewModel,
            onNavigate = onNavigate,
            onBack = onBack,
        )
    }
}
