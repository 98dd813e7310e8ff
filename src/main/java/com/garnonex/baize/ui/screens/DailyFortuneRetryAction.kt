/*
 * Builds the error card's retry callback on top of requestFortune. A null userId yields an empty
 * lambda. Otherwise a DailyFortuneRetryAction keeps the state holders themselves, so each press
 * works on the screen's current state rather than on a snapshot taken when the action was built.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.DailyFortuneState
import com.garnonex.baize.data.MembershipRequestScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** The error card's retry: repeats what failed, a draw or a plain read. Does nothing while signed out. */
internal fun fortuneRetryAction(
    fortuneState: MutableState<DailyFortuneState>,
    owner: LifecycleOwner,
    scope: CoroutineScope,
    requestInFlight: MutableState<Job?>,
    userId: String?,
    viewModel: BaizeViewModel,
    requestScope: MembershipRequestScope,
    suppressMotion: MutableState<Boolean>
): () -> Unit = if (userId == null) ({}) else DailyFortuneRetryAction(
    fortuneState, owner, scope, suppressMotion, userId, viewModel, requestScope, requestInFlight
)

/**
 * retryDraw is read from dailyState when the retry runs, not when the action is made, so the flag
 * left by the latest failure decides between a draw and a plain read.
 */
private fun retryFortune(
    dailyState: MutableState<DailyFortuneState>,
    owner: LifecycleOwner,
    scope: CoroutineScope,
    reduceMotion: MutableState<Boolean>,
    accountId: String,
    viewModel: BaizeViewModel,
    accountScope: MembershipRequestScope,
    requestInFlight: MutableState<Job?>
) = requestFortune(
    owner, scope, dailyState, requestInFlight, accountId, viewModel, accountScope, reduceMotion,
    retryDraw = dailyState.value.retryDraw
)

/**
 * Retry counterpart of DailyFortuneRefreshAction. It holds the same captured inputs and
 * forwards them unchanged to retryFortune on each call.
 */
private class DailyFortuneRetryAction(
    private val dailyState: MutableState<DailyFortuneState>,
    private val owner: LifecycleOwner,
    private val scope: CoroutineScope,
    private val reduceMotion: MutableState<Boolean>,
    private val accountId: String,
    private val viewModel: BaizeViewModel,
    private val accountScope: MembershipRequestScope,
    private val requestInFlight: MutableState<Job?>
) : () -> Unit {
    // Each call forwards the same captured holders, so state changes made by requestFortune are
    // visible to the screen and to the next press.
    override fun invoke() = retryFortune(
        dailyState,
        owner,
        scope,
        reduceMotion,
        accountId,
        viewModel,
        accountScope,
        requestInFlight
    )
}
