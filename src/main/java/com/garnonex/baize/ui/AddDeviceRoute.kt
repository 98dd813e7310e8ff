/*
 * Shows the add-device screen for a navigation back-stack entry, passing it the shared view model,
 * a back action and the entry's "id" argument.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.AddDeviceScreen

class AddDeviceRoute(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The arguments are positional, so their order must match the screen's parameters; a
        // missing bundle or "id" gives an empty string.
        AddDeviceScreen(
            viewModel,
            AddDeviceRoutePopBack(nav),
            entry.arguments?.getString("id") ?: "",
        )
    }
}
