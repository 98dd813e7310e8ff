/*
 * Composes the minor-mode screen with the shared view model and three callbacks. The back callback
 * pops the stack, and the others navigate to the "support" and "identity" routes. The identity
 * target is the destination that IdentityRoute renders, though its route string is set elsewhere.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.MinorModeScreen

/**
 * Like IdentityRoute, this relies on an operator invoke rather than implementing the composable
 * function type.
 */
internal class MinorModeRoute(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onBack = remember(nav) { MinorModePopBackStack(nav) }
        val onOpenSupport = remember(nav) { { nav.navigate("support") } }
        val onOpenIdentity = remember(nav) { { nav.navigate("identity") } }
        MinorModeScreen(
            viewModel = viewModel,
            onBack = onBack,
            onSupport = onOpenSupport,
            onIdentity = onOpenIdentity,
        )
    }
}
