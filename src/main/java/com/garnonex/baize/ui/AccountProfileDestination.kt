/*
 * Shows the account profile screen against the shared view model and gives it a back callback
 * built from the navigation controller.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.AccountProfileScreen

internal class AccountProfileDestination(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Keying remember on nav keeps one PopBackStackAction across recompositions and builds a
        // new one only when a different controller is passed.
        AccountProfileScreen(
            viewModel = viewModel,
            onBack = remember(nav) { PopBackStackAction(nav) },
        )
    }
}
