package com.garnonex.baize.ui

import androidx.navigation.NavHostController

/**
 * Invoking it pops the held controller's back stack by one entry.
 */
internal class PrivacyPopBackStack(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
