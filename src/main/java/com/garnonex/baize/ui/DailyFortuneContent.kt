/*
 * Renders the daily-fortune screen as a composable function over an animation scope and back-stack
 * entry, passing the shared view model and a back action built from the navigation controller.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.DailyFortuneScreen

internal class DailyFortuneContent(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Keyed on nav, so recomposition reuses the same action object until the controller
        // changes.
        val onBack = remember(nav) { PopBackStackAction(nav) }
        DailyFortuneScreen(viewModel, onBack)
    }
}
