/*
 * Shows the account security screen with the shared view model, letting it open detail routes of
 * its choosing and return through a remembered back action.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.AccountSecurityScreen

internal class AccountSecurityDestination(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The screen supplies the whole route string, and navigate throws IllegalArgumentException
        // if no destination in the graph matches it.
        AccountSecurityScreen(
            viewModel = viewModel,
            onOpenDetail = { route: String -> nav.navigate(route) },
            onBack = remember(nav) { PopBackStackAction(nav) },
        )
    }
}
