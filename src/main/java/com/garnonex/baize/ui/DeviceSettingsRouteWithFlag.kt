/*
 * Shows the same device settings screen as DeviceSettingsRoute, for the same "id" argument, but
 * with focusSocial set to true.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.DeviceSettingsScreen

class DeviceSettingsRouteWithFlag(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // focusSocial is the only value that differs from DeviceSettingsRoute; a missing bundle or
        // "id" still yields an empty string.
        DeviceSettingsScreen(
            viewModel = viewModel,
            deviceId = entry.arguments?.getString("id") ?: "",
            onBack = DeviceSettingsRouteWithFlagPopBack(nav),
            focusSocial = true,
        )
    }
}
