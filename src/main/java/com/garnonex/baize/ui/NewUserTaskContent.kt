/*
 * Renders the new-user task screen with the shared view model and two callbacks bound to the
 * controller: one navigates to the route string it is given, the other pops the back stack.
 */
package com.garnonex.baize.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.ui.screens.NewUserTaskScreen

internal class NewUserTaskContent(
    private val viewModel: BaizeViewModel,
    private val nav: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Remembered with nav as key so both callbacks stay the same objects across
        // recompositions.
        val onOpenRoute = remember(nav) {
            fun(route: String) {
                nav.navigate(route)
            }
        }
        val onBack = remember(nav) {
            fun() {
                nav.popBackStack()
            }
        }
        NewUserTaskScreen(viewModel, onOpenRoute, onBack)
    }
}
