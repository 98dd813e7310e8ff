/*
 * Renders the app settings screen for a navigation destination, wiring back to a stack pop and the
 * two other callbacks to pushes of fixed route strings.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.ui.screens.AppSettingsScreen

// * 备忘：AppSettingsScreen 的 composable 装配
class AppSettingsDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Keyed on nav so the same back object survives recomposition and is rebuilt only if the
        // controller instance changes.
        val onBack = remember(nav) { AppSettingsBackAction(controller = nav) }
        AppSettingsScreen(
            onBack = onBack,
            onMinorMode = { nav.navigate("minor-mode") },
            onIdentity = { nav.navigate("identity") },
        )
    }
}
