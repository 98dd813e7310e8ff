/*
 * Shows the eye theme screen for the device named by the entry's "id" argument, with back
 * navigation that pops the stack.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.EyeThemeScreen

class EyeThemeRoute(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument bundle or "id" gives the screen an empty device id rather than null.
        EyeThemeScreen(
            viewModel = viewModel,
            deviceId = entry.arguments?.getString("id") ?: "",
            onBack = EyeThemeRoutePopBack(nav),
        )
    }
}
