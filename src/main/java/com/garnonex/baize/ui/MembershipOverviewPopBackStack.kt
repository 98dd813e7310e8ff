/*
 * Invoking it pops the top entry from the held navigation controller's back stack.
 */
package com.garnonex.baize.ui

import androidx.navigation.NavHostController

internal class MembershipOverviewPopBackStack(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
