/*
 * Wraps the view model's loadHome call as a no-argument function object.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.BaizeViewModel

private class LoadHomeAction(
    private val viewModel: BaizeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadHome()
    }
}
