package com.garnonex.baize.ui

import androidx.navigation.NavHostController

/**
 * General back action that pops one entry from the given controller.
 */
class PopBackStackAction(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
