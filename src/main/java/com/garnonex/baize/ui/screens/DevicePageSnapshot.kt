/*
 * Keeps a device page's state for one account and device id by loading a REST snapshot and
 * applying realtime socket events on top of it, and exposes the result with a refresh callback.
 * While the screen is resumed, it opens a subscription, fetches the snapshot, then waits for the
 * socket to close before pausing and reconnecting. Writes to the shared device, loading and error
 * states are skipped once the signed-in user or the membership scope differs from the values
 * captured when the effect started.
 */
package com.garnonex.baize.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.garnonex.baize.BaizeViewModel
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.DEVICE_EVENTS_REST_FALLBACK_MILLIS
import com.garnonex.baize.data.applying
import com.garnonex.baize.data.invalidatesSession
import com.garnonex.baize.data.withoutBatteryReading
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun rememberDevicePageState(viewModel: BaizeViewModel, id: String): DevicePageState {
    val accountId = viewModel.state.collectAsState().value.user?.id
    val lifecycleOwner = LocalLifecycleOwner.current
    // These states are recreated whenever the account or device id changes, so a switched user
    // never sees the previous device.
    val device = remember(accountId, id) { mutableStateOf<BaizeDevice?>(null) }
    val loading = remember(accountId, id) { mutableStateOf(true) }
    val error = remember(accountId, id) { mutableStateOf<String?>(null) }
    val refreshKey = remember(accountId, id) { mutableIntStateOf(0) }

    // Bumping refreshKey restarts this effect. The loading flag is only set while no device is
    // held, so a refresh keeps the current view on screen.
    LaunchedEffect(accountId, id, refreshKey.intValue, lifecycleOwner) {
        loading.value = device.value == null
        error.value = null
        // This is captured once per effect run, and each later comparison against it discards
        // results that belong to an earlier membership scope.
        val requestScope = viewModel.api.captureMembershipScope()
        // Leaving the resumed state cancels this block, which runs the finally step below.
        // Resuming starts the loop again.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                if (!isActive) break
                // The loop stops for good once the account or the scope has changed.
                if (viewModel.state.value.user?.id != accountId || viewModel.api.captureMembershipScope() != requestScope) break
                coroutineScope {
                    val disconnected = CompletableDeferred<Unit>()
                    // This counts accepted events. It is compared with snapshotRevision to tell
                    // whether an event landed while the REST request was in flight.
                    var eventRevision = 0
                    val socket = viewModel.api.subscribeDevice(
                        id = id,
                        onEvent = { event ->
                            launch {
                                if (disconnected.isCompleted) return@launch
                                if (
                                    viewModel.state.value.user?.id != accountId ||
                                    viewModel.api.captureMembershipScope() != requestScope
                                ) return@launch
                                // Events for another device, or events with neither a device nor a
                                // payload, leave the state untouched.
                                if (event.deviceId != null && event.deviceId != id) return@launch
                                if (event.device != null && event.device.id != id) return@launch
                                val hasWebSocketPayload = event.device != null || event.payload != null
                                if (!hasWebSocketPayload) return@launch
                                eventRevision += 1
                                // While no device is held, only an event carrying a full device
                                // can fill it, and a bare payload is dropped.
                                device.value = device.value?.applying(event) ?: event.device
                                if (device.value != null) {
                                    loading.value = false
                                    error.value = null
                                }
                            }
                        },
                        onClosed = { launch { disconnected.complete(Unit) } }
                    )
                    try {
                        val snapshotRevision = eventRevision
                        val nextDevice = viewModel.api.device(id, requestScope)
                        require(nextDevice.id == id) { "设备信息不匹配，请重试" }
                        if (
                            viewModel.state.value.user?.id != accountId ||
                            viewModel.api.captureMembershipScope() != requestScope
                        ) return@coroutineScope
                        // A realtime event arrived while loading: keep its reading over the snapshot's.
                        if (eventRevision == snapshotRevision) {
                            device.value = nextDevice
                        } else if (device.value == null) {
                            device.value = nextDevice.withoutBatteryReading()
                        }
                        loading.value = false
                        error.value = null
                        // This suspends until the socket reports closure.
                        disconnected.await()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (
                            viewModel.state.value.user?.id != accountId ||
                            viewModel.api.captureMembershipScope() != requestScope
                        ) return@coroutineScope
                        // An error that invalidates the session logs the user out instead of
                        // showing an error.
                        if (e.invalidatesSession()) {
                            viewModel.logout("登录状态已失效，请重新登录")
                            return@coroutineScope
                        }
                        error.value = e.message ?: "暂时无法读取设备"
                        loading.value = false
                    } finally {
                        // Completing here makes late events return early. The held battery reading
                        // is then dropped once the subscription ends, unless the account or scope
                        // has changed.
                        disconnected.complete(Unit)
                        socket.cancel()
                        if (
                            viewModel.state.value.user?.id == accountId &&
                            viewModel.api.captureMembershipScope() == requestScope
                        ) {
                            device.value = device.value?.withoutBatteryReading()
                        }
                    }
                }
                // This waits before reconnecting after a closure or a failed load.
                delay(DEVICE_EVENTS_REST_FALLBACK_MILLIS)
            }
        }
    }
    return DevicePageState(
        device = device.value,
        loading = loading.value,
        error = error.value,
        refresh = remember(refreshKey) { { refreshKey.intValue += 1 } }
    )
}
