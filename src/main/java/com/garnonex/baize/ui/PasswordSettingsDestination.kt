/*
 * Presents the password settings screen with the shared view model, wiring its back callback to a
 * PopBackStackAction remembered for the current controller.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.PasswordSettingsScreen

internal class PasswordSettingsDestination(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // With remember keyed on nav, a different controller rebuilds the back action rather than
        // keeping one bound to the old controller.
        PasswordSettingsScreen(
            viewModel = viewModel,
            onBack = remember(nav) { PopBackStackAction(nav) },
        )
    }
}
