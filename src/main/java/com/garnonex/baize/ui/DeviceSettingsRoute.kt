/*
 * Shows the device settings screen for a back-stack entry, reading the device from the "id"
 * argument and wiring back navigation to a stack pop.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.DeviceSettingsScreen

class DeviceSettingsRoute(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // focusSocial is fixed to false here; DeviceSettingsRouteWithFlag passes true; a missing
        // "id" becomes an empty string.
        DeviceSettingsScreen(
            viewModel = viewModel,
            deviceId = entry.arguments?.getString("id") ?: "",
            onBack = DeviceSettingsRoutePopBack(nav),
            focusSocial = false,
        )
    }
}
