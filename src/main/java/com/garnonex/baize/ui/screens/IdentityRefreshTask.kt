/*
 * Runs controller.refresh from a suspend execute, so callers need a coroutine scope.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.data.IdentityController

internal class IdentityRefreshTask(
    private val controller: IdentityController,
) {
    suspend fun execute() {
        controller.refresh()
    }
}
