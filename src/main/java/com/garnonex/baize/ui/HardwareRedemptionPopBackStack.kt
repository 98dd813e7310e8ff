/*
 * A no-argument callback that pops the held controller's back stack when invoked.
 */
package com.garnonex.baize.ui

import androidx.navigation.NavHostController

internal class HardwareRedemptionPopBackStack(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
