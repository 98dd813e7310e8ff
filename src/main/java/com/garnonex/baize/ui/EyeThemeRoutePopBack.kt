/*
 * Back action for the eye theme screen that pops the navigation stack.
 */
package com.garnonex.baize.ui

import androidx.navigation.NavHostController

class EyeThemeRoutePopBack(
    private val nav: NavHostController,
) : () -> Unit {
    override fun invoke() {
        nav.popBackStack()
    }
}
