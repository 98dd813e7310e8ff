/*
 * Composes the privacy screen with the shared view model and only a back callback. This is the one
 * route here that has no forward navigation.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.PrivacyScreen

internal class PrivacyRoute(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Remembered per controller, so the screen gets the same back callback on each
        // recomposition.
        val onBack = remember(nav) { PrivacyPopBackStack(nav) }
        PrivacyScreen(viewModel = viewModel, onBack = onBack)
    }
}
