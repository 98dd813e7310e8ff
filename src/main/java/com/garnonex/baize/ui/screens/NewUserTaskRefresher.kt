/*
 * Refreshes new-user task progress once, then suspends until the calling coroutine is cancelled.
 */
package com.garnonex.baize.ui.screens

import com.garnonex.baize.BaizeViewModel
import kotlinx.coroutines.awaitCancellation

private class NewUserTaskRefresher(private val viewModel: BaizeViewModel) {
    suspend operator fun invoke() {
        viewModel.refreshNewUserTaskProgress()
        awaitCancellation()
    }
}
