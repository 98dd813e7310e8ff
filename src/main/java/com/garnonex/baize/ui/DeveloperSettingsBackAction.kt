/*
 * Back callback as a class: invoking it pops the controller's top back-stack entry.
 */
package com.garnonex.baize.ui

import androidx.navigation.NavHostController

class DeveloperSettingsBackAction(
    private val controller: NavHostController,
) : () -> Unit {
    override fun invoke() {
        controller.popBackStack()
    }
}
