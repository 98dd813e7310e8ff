/*
 * Renders the device-detail screen for the id in the back-stack entry, with the shared view model
 * and navigate and back callbacks bound to one controller.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.DeviceDetailScreen

internal class DeviceDetailContent(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or a missing "id" key yields an empty string here, never
        // null.
        val id = backStackEntry.arguments?.getString("id").orEmpty()
        // Remembered per controller, so the screen receives the same lambda across recompositions.
        val onOpenRoute = remember(nav) {
            fun(route: String) {
                nav.navigate(route)
            }
        }
        val onBack = remember(nav) {
            fun() {
                nav.popBackStack()
            }
        }
        DeviceDetailScreen(viewModel, id, onOpenRoute, onBack)
    }
}
