package com.garnonex.baize.ui.screens

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.DailyFortuneState
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.invalidatesSession
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

private suspend fun loadDailyFortune(
    userId: String?,
    vm: BaizeViewModel,
    requestScope: MembershipRequestScope,
    fortune: MutableState<DailyFortuneState>,
    drawWaiting: MutableState<Boolean>,
    draw: Boolean,
) {
    // A call made while a load is running is dropped, not queued.
    if (fortune.value.isLoading) return
    if (userId == null) return
    fortune.value = fortune.value.beginning(draw)
    val generation = fortune.value.generation
    val startedAt = SystemClock.elapsedRealtime()
    try {
        val response = if (draw) vm.api.drawDailyFortune(requestScope) else vm.api.dailyFortune(requestScope)
        // A draw takes at least 900 ms in total.
        if (draw && !drawWaiting.value) delay((900L - (SystemClock.elapsedRealtime() - startedAt)).coerceAtLeast(0L))
        coroutineContext.ensureActive()
        // Apply the response only if the user, membership scope and generation are unchanged since
        // the request began; otherwise drop it.
        val isStillCurrent = vm.state.value.user?.id == userId && vm.api.captureMembershipScope() == requestScope && fortune.value.generation == generation
        if (isStillCurrent) fortune.value = fortune.value.received(response, generation)
    } catch (cause: CancellationException) {
        val isStillCurrent = vm.state.value.user?.id == userId && vm.api.captureMembershipScope() == requestScope && fortune.value.generation == generation
        if (isStillCurrent) fortune.value = fortune.value.cancelled(generation)
        throw cause
    } catch (cause: Exception) {
        val isStillCurrent = vm.state.value.user?.id == userId && vm.api.captureMembershipScope() == requestScope && fortune.value.generation == generation
        // A failure from a superseded request is ignored, so it can neither log out nor overwrite
        // newer state.
        if (!isStillCurrent) return
        if (invalidatesSession(cause)) {
            vm.logout("\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
            return
        }
        fortune.value = fortune.value.failed(if (draw) "\u8fd9\u5c01\u4fe1\u8fd8\u5728\u8def\u4e0a" else "\u5c71\u6d77\u6765\u4fe1\u6682\u672a\u62b5\u8fbe", generation)
    }
}
