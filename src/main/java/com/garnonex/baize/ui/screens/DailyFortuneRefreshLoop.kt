/*
 * Keeps today's fortune current by reading it again once a minute for as long as the calling
 * coroutine lives.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.DailyFortuneState
import com.garnonex.baize.data.MembershipRequestScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.dailyFortuneRefreshLoop(
    accountId: String,
    viewModel: BaizeViewModel,
    accountScope: MembershipRequestScope,
    state: MutableState<DailyFortuneState>,
    reduceMotion: MutableState<Boolean>
) {
    while (isActive) {
        loadDailyFortune(
            accountId,
            viewModel,
            accountScope,
            state,
            reduceMotion,
            draw = false
        )
        // delay is cancellable, so cancelling the scope ends the loop here as well as at the
        // isActive check.
        delay(60_000L)
    }
}
