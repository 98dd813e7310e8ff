/*
 * Shows the device updates screen for the entry's "id" argument, with a back action that pops the
 * stack and a forward link to the eye theme route.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.DeviceUpdatesScreen

class DeviceUpdatesRoute(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // onOpenEyeTheme uses the device id the screen passes, not the entry's; for example, "abc"
        // navigates to "eye-themes/abc", and that screen's pop returns here.
        DeviceUpdatesScreen(
            viewModel = viewModel,
            deviceId = entry.arguments?.getString("id") ?: "",
            onBack = DeviceUpdatesRoutePopBack(nav),
            onOpenEyeTheme = { deviceId ->
                nav.navigate("eye-themes/$deviceId")
            },
        )
    }
}
