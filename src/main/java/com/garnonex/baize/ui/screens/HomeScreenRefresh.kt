/*
 * Runs the given progress refresh once, then suspends forever until its coroutine is cancelled.
 */
package com.garnonex.baize.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

internal suspend fun CoroutineScope.homeScreenRefresh(onRefreshNewUserTaskProgress: suspend () -> Unit) {
    // If this callback throws, the wait below is never reached and the exception propagates.
    onRefreshNewUserTaskProgress()
    // 首页只在进入时刷新一次；之后挂起直到 effect 被取消。
    awaitCancellation()
}
