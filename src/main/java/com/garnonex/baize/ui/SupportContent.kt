/*
 * Renders the support screen with the shared view model and a single back callback, reading
 * neither the animation scope nor the back-stack entry.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.SupportScreen

internal class SupportContent(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Keyed on nav, so a new callback is built only when the controller instance changes.
        val onBack = remember(nav) {
            fun() {
                nav.popBackStack()
            }
        }
        SupportScreen(viewModel, onBack)
    }
}
