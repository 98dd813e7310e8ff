/*
 * Composes the identity screen for a navigation destination. It passes the shared view model, a
 * back callback that pops the stack, and a callback that navigates to the "support" route.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.IdentityScreen

/**
 * This class does not implement a function type, but the operator invoke still lets callers call
 * an instance like a lambda.
 */
internal class IdentityRoute(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onBack = remember(nav) { IdentityPopBackStack(nav) }
        val onOpenSupport = remember(nav) { { nav.navigate("support") } }
        IdentityScreen(viewModel = viewModel, onBack = onBack, onSupport = onOpenSupport)
    }
}
