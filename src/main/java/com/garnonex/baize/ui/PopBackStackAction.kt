package com.garnonex.baize.ui

import androidx.navigation.NavHostController

private class PopBackStackAction(
    private val controller: NavHostController,
) : () -> Unit {
    override fun invoke() {
        // The Boolean result is dropped, so an empty back stack is silently ignored.
        controller.popBackStack()
    }
}
