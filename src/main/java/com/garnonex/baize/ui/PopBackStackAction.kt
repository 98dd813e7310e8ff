/*
 * Pops the navigation back stack when invoked, usable as a plain callback.
 */
package com.garnonex.baize.ui

import androidx.navigation.NavHostController

internal class PopBackStackAction(
    private val controller: NavHostController,
) : () -> Unit {
    override fun invoke() {
        controller.popBackStack()
    }
}
