package com.garnonex.baize.ui.screens

import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.DailyFortuneState
import com.garnonex.baize.data.MembershipRequestScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Stop-side twin of DailyFortuneStartAction. It holds the same captured inputs and forwards them
 * unchanged to dailyFortuneOnStop on each call.
 */
private class DailyFortuneStopAction(
    private val dailyState: MutableState<DailyFortuneState>,
    private val owner: LifecycleOwner,
    private val scope: CoroutineScope,
    private val reduceMotion: MutableState<Boolean>,
    private val accountId: String,
    private val viewModel: BaizeViewModel,
    private val accountScope: MembershipRequestScope,
    private val manualRequest: MutableState<Job?>
) : () -> Unit {
    override fun invoke() = dailyFortuneOnStop(
        dailyState,
        owner,
        scope,
        reduceMotion,
        accountId,
        viewModel,
        accountScope,
        manualRequest
    )
}
