package com.garnonex.baize.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Detaches the lifecycle observer when the effect leaves the composition.
internal fun DisposableEffectScope.removeLifecycleObserverOnDispose(
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver
): DisposableEffectResult = onDispose {
    // Without this the owner keeps the observer, which then outlives the composable that
    // registered it.
    lifecycleOwner.lifecycle.removeObserver(observer)
}
