package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.DailyFortuneState
import com.garnonex.baize.data.MembershipRequestScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** The top bar's reload: reads today's fortune again without drawing. Does nothing while signed out. */
internal fun refreshFortuneAction(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    fortuneState: MutableState<DailyFortuneState>,
    requestInFlight: MutableState<Job?>,
    userId: String?,
    viewModel: BaizeViewModel,
    requestScope: MembershipRequestScope,
    suppressMotion: MutableState<Boolean>
): () -> Unit = if (userId == null) ({}) else DailyFortuneRefreshAction(
    owner, scope, fortuneState, suppressMotion, userId, viewModel, requestScope, requestInFlight
)

private fun refreshFortune(
    owner: LifecycleOwner,
    scope: CoroutineScope,
    dailyState: MutableState<DailyFortuneState>,
    reduceMotion: MutableState<Boolean>,
    accountId: String,
    viewModel: BaizeViewModel,
    accountScope: MembershipRequestScope,
    requestInFlight: MutableState<Job?>
) = requestFortune(owner, scope, dailyState, requestInFlight, accountId, viewModel, accountScope, reduceMotion, retryDraw = false)

/**
 * Packs the daily-fortune inputs into a plain () -> Unit, so the refresh callback always forwards
 * the same captured objects to refreshFortune.
 */
private class DailyFortuneRefreshAction(
    private val owner: LifecycleOwner,
    private val scope: CoroutineScope,
    private val dailyState: MutableState<DailyFortuneState>,
    private val reduceMotion: MutableState<Boolean>,
    private val accountId: String,
    private val viewModel: BaizeViewModel,
    private val accountScope: MembershipRequestScope,
    private val requestInFlight: MutableState<Job?>
) : () -> Unit {
    /**
     * Owner comes first here, while the retry action passes dailyState first, each matching the
     * function it calls.
     */
    override fun invoke() = refreshFortune(
        owner,
        scope,
        dailyState,
        reduceMotion,
        accountId,
        viewModel,
        accountScope,
        requestInFlight
    )
}
