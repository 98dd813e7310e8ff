/*
 * Shows the developer settings screen for one device, taking the device id from the back-stack
 * entry's arguments and passing the shared view model plus a back action remembered per
 * controller.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.DeveloperSettingsScreen

// * 备忘：DeveloperSettingsScreen 的 composable 装配
class DeveloperSettingsDestination(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or a missing "id" key yields an empty string, so the screen
        // always receives a non-null device id.
        val id = backStackEntry.arguments?.getString("id") ?: ""
        val onBack = remember(nav) { DeveloperSettingsBackAction(controller = nav) }
        DeveloperSettingsScreen(
            viewModel = viewModel,
            deviceId = id,
            onBack = onBack,
        )
    }
}
