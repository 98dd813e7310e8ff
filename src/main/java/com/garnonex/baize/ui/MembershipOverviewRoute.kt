/*
 * Composes the membership overview screen as a navigation destination. Besides a back callback
 * that pops the stack, it builds one callback for the "membership-history" route and one for the
 * "membership-hardware-code" route. It passes them with the shared view model.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.MembershipOverviewScreen

internal class MembershipOverviewRoute(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onBack = remember(nav) { MembershipOverviewPopBackStack(nav) }
        // Each callback is remembered with nav as its key, so a new controller replaces every
        // captured reference together.
        val onOpenHistory = remember(nav) { { nav.navigate("membership-history") } }
        val onOpenHardwareCode = remember(nav) { { nav.navigate("membership-hardware-code") } }
        MembershipOverviewScreen(
            viewModel = viewModel,
            onBack = onBack,
            onOpenHistory = onOpenHistory,
            onOpenHardwareCode = onOpenHardwareCode,
        )
    }
}
