/*
 * Back action for the device updates screen that pops the navigation stack.
 */
package com.garnonex.baize.ui

import androidx.navigation.NavHostController

class DeviceUpdatesRoutePopBack(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
