package com.garnonex.baize.ui

import androidx.navigation.NavHostController

/**
 * Reusable back callback; its result is dropped, so popping an empty stack does nothing visible.
 */
internal class PopBackStackAction(
    private val nav: NavHostController
) : () -> Unit {
    override operator fun invoke() {
        nav.popBackStack()
    }
}
