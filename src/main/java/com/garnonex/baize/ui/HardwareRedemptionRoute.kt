/*
 * Composes the hardware membership redemption screen as a navigation destination and hands it the
 * shared view model and two callbacks. The back callback pops the stack, and the other navigates
 * to the "membership-redemptions" route.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.HardwareMembershipRedemptionScreen

internal class HardwareRedemptionRoute(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Keying on nav keeps one callback instance across recompositions and builds a new one
        // only when a different controller arrives.
        val onBack = remember(nav) { HardwareRedemptionPopBackStack(nav) }
        // The lambda captures nav, so keying on it keeps the callback from navigating on a
        // controller that has been replaced.
        val onOpenRedemptions = remember(nav) { { nav.navigate("membership-redemptions") } }
        HardwareMembershipRedemptionScreen(
            viewModel = viewModel,
            onBack = onBack,
            onOpenRedemptions = onOpenRedemptions,
        )
    }
}
