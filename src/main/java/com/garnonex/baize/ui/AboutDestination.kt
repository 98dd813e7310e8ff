/*
 * Binds the about screen into navigation, handing it a back action built from the host controller
 * and remembered so recompositions reuse one instance while nav stays the same.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.ui.screens.AboutScreen

internal class AboutDestination(private val nav: NavHostController) {
    @Composable
    fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        AboutScreen(onBack = remember(nav) { PopBackStackAction(nav) })
    }
}
