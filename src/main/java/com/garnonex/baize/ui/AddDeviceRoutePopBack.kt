/*
 * Back action for the add-device screen that pops the navigation back stack.
 */
package com.garnonex.baize.ui

import androidx.navigation.NavHostController

class AddDeviceRoutePopBack(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
