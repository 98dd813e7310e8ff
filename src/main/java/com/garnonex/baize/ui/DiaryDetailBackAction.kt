package com.garnonex.baize.ui

import androidx.navigation.NavHostController

/**
 * Back action for the diary detail screen; it pops one entry off the stack.
 */
class DiaryDetailBackAction(
    private val controller: NavHostController,
) : () -> Unit {
    override fun invoke() {
        controller.popBackStack()
    }
}
