/*
 * Places the membership redemptions screen in navigation, giving it the shared view model and a
 * back action built once per controller.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.MembershipRedemptionsScreen

/**
 * Holds one view model and one controller for its lifetime, and every call to invoke reuses both.
 */
internal class MembershipRedemptionsDestination(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        MembershipRedemptionsScreen(
            viewModel = viewModel,
            onBack = remember(nav) { PopBackStackAction(nav) },
        )
    }
}
