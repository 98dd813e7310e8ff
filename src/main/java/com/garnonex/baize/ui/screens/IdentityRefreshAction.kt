/*
 * Turns the controller's refresh into a suspend call, so it must run inside a coroutine.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.data.IdentityController

internal class IdentityRefreshAction(
    private val controller: IdentityController,
) {
    suspend fun execute() {
        controller.refresh()
    }
}
