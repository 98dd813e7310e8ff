/*
 * Composes the membership history screen with the shared view model, a back callback that pops the
 * stack, and a redemptions callback. The screen's onOpenRedemptions parameter gets the callback
 * named onOpenHardwareRedemptions.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.MembershipHistoryScreen

internal class MembershipHistoryRoute(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Remembered per controller, so the same instances reach the screen on each recomposition.
        val onBack = remember(nav) { MembershipHistoryPopBackStack(nav) }
        // This goes to the same "membership-redemptions" route string that HardwareRedemptionRoute
        // uses for its redemptions callback.
        val onOpenHardwareRedemptions = remember(nav) { { nav.navigate("membership-redemptions") } }
        MembershipHistoryScreen(
            viewModel = viewModel,
            onBack = onBack,
            onOpenRedemptions = onOpenHardwareRedemptions,
        )
    }
}
