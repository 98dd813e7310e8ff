/*
 * Back action for the device settings screen that pops the navigation stack.
 */
package com.garnonex.baize.ui

import androidx.navigation.NavHostController

class DeviceSettingsRoutePopBack(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
