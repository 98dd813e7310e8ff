/*
 * Renders the device settings hub for the id in the back-stack entry, wiring navigate-to-route and
 * pop-back callbacks to the controller.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.DeviceSettingsHubScreen

internal class DeviceSettingsHubContent(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Absent arguments or an absent id both collapse to an empty string before reaching the
        // screen.
        val id = backStackEntry.arguments?.getString("id").orEmpty()
        val onOpenRoute = remember(nav) { fun(r: String) { nav.navigate(r) } }
        // The Boolean that popBackStack returns is dropped, since this callback returns Unit.
        val onBack = remember(nav) { fun() { nav.popBackStack() } }
        DeviceSettingsHubScreen(viewModel, id, onOpenRoute, onBack)
    }
}
