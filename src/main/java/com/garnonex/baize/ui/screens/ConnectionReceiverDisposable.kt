/*
 * Compose disposable that undoes a lifecycle observer and a broadcast receiver registration when
 * its effect leaves composition.
 */
package com.garnonex.baize.ui.screens

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ConnectionReceiverDisposable(
    val lifecycle: Lifecycle,
    val observer: LifecycleEventObserver,
    val context: Context,
    val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // Android's unregisterReceiver throws IllegalArgumentException if this receiver is not
        // registered with the context, so dispose should run once per registration.
        context.unregisterReceiver(receiver)
    }
}
