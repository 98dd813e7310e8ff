/*
 * Callback that pushes whatever route string it receives onto the controller's back stack,
 * unchanged.
 */
package com.garnonex.baize.ui

import androidx.navigation.NavHostController

class DeviceManagementNavigateAction(
    private val controller: NavHostController,
) : (String) -> Unit {
    override fun invoke(route: String) {
        controller.navigate(route)
    }
}
