/*
 * Decides whether companion motion should run by combining the caller's flag with two live
 * conditions: the lifecycle owner is at least RESUMED, and the system reports animators enabled.
 * Both conditions are held in remembered Compose state. Each is seeded on first composition and
 * refreshed by a lifecycle observer, and the animator condition also by a ContentObserver on the
 * animator duration scale setting. The effect registers both observers and removes them when the
 * owner or context changes or the composable leaves.
 */
package com.garnonex.baize.ui

import android.animation.ValueAnimator
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun rememberCompanionMotionEnabled(enabled: Boolean): Boolean {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner starts from its own current state instead of the old
    // owner's value.
    val lifecycleReady = remember(lifecycleOwner) {
        mutableStateOf(
            lifecycleOwner.lifecycle.currentState
                .isAtLeast(Lifecycle.State.RESUMED)
        )
    }
    val systemAnimationsEnabled = remember {
        mutableStateOf(ValueAnimator.areAnimatorsEnabled())
    }

    DisposableEffect(lifecycleOwner, context) {
        val lifecycleObserver = LifecycleEventObserver { source, _ ->
            lifecycleReady.value = source.lifecycle.currentState
                .isAtLeast(Lifecycle.State.RESUMED)
            // Animator state is also re-read on every lifecycle event, not only when the setting
            // changes.
            systemAnimationsEnabled.value = ValueAnimator.areAnimatorsEnabled()
        }
        val handler = Handler(Looper.getMainLooper())
        // Tracks changes to the system animator duration scale setting.
        val animatorObserver = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                systemAnimationsEnabled.value = ValueAnimator.areAnimatorsEnabled()
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            animatorObserver
        )
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            // Both registrations must be undone here, or a re-keyed effect would leave old
            // observers writing stale state.
            context.contentResolver.unregisterContentObserver(animatorObserver)
        }
    }

    // All three must hold; for example, with enabled true but a duration scale of 0,
    // areAnimatorsEnabled is false and motion stays off.
    return enabled && lifecycleReady.value && systemAnimationsEnabled.value
}
