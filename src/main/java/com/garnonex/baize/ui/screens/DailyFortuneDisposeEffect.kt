/*
 * Ties the daily-fortune screen's state to its owner's lifecycle inside a Compose
 * DisposableEffect. One LifecycleEventObserver writes the shared suppressMotion, requestInFlight
 * and fortuneState holders. The returned DisposableEffectResult holds that same observer so it can
 * unregister it.
 */
package com.garnonex.baize.ui.screens

import android.animation.ValueAnimator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.garnonex.baize.data.DailyFortuneState
import kotlinx.coroutines.Job

/**
 * On each resume the animator setting is read again; on pause a manual request still running is
 * cancelled and its load dropped. The result removes the observer when the effect leaves.
 */
@Suppress("UNUSED_PARAMETER")
internal fun observeFortuneLifecycle(
    owner: LifecycleOwner,
    suppressMotion: MutableState<Boolean>,
    fortuneState: MutableState<DailyFortuneState>,
    requestInFlight: MutableState<Job?>,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> suppressMotion.value = !ValueAnimator.areAnimatorsEnabled()
            Lifecycle.Event.ON_PAUSE -> requestInFlight.value?.let { job ->
                job.cancel()
                requestInFlight.value = null
                // Only a still-loading state becomes its interrupted form, so a result that
                // already arrived stays shown.
                if (fortuneState.value.isLoading) fortuneState.value = fortuneState.value.interrupted()
            }
            else -> Unit
        }
    }
    // Adding to an owner that is already resumed replays the events up to ON_RESUME at once, so
    // suppressMotion is set right away.
    owner.lifecycle.addObserver(observer)
    return DailyFortuneDisposeEffect(owner, observer, requestInFlight)
}

private class DailyFortuneDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val requestInFlight: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // The job is cancelled before the observer goes, but unlike ON_PAUSE this leaves
        // requestInFlight and fortuneState untouched.
        requestInFlight.value?.cancel()
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
