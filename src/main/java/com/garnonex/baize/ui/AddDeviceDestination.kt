/*
 * Hosts the add-device screen inside navigation, passing the shared view model and a back action
 * tied to the controller.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.AddDeviceScreen

internal class AddDeviceDestination(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The back action is remembered per controller, so recomposing this screen does not hand
        // it a new callback object.
        AddDeviceScreen(
            viewModel = viewModel,
            onBack = remember(nav) { PopBackStackAction(nav) },
        )
    }
}
