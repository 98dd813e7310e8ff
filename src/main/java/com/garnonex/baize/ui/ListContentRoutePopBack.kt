/*
 * Back action for the list content screen that pops the navigation stack.
 */
package com.garnonex.baize.ui

import androidx.navigation.NavHostController

class ListContentRoutePopBack(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
