/*
 * After a socket closes, fetches the device over REST, merges it into state, then waits and
 * resubscribes. Each step runs only while closedGeneration is still current and the device is
 * still selected, so any later generation change makes this run skip its updates.
 */
package com.garnonex.baize

import com.garnonex.baize.data.BaizeDevice

import com.garnonex.baize.data.DEVICE_EVENTS_REST_FALLBACK_MILLIS
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

internal suspend fun BaizeViewModel.reconnectDevice(
    closedGeneration: Int,
    device: BaizeDevice,
) {
    // Captured before the request and passed to resolveRest as requestedAt.
    val revision = this.telemetryRevision.capture()
    val fresh = runCatching { this.api.device(id = device.id) }

    val authoritative = fresh.getOrNull()
    if (authoritative != null && closedGeneration == this.socketGeneration) {
        val selectedDevice = this._state.value.selectedDevice
        val targetStillSelected = authoritative.id == device.id && selectedDevice?.id == device.id
        if (targetStillSelected) {
            val reconciled = this.telemetryRevision.resolveRest(
                snapshot = authoritative,
                current = this._state.value.selectedDevice,
                requestedAt = revision,
            )
            this.replaceDevice(device = reconciled)
        }
    }

    val exception = fresh.exceptionOrNull()
    // A failed fetch still leads to resubscription; cancellation is rethrown instead.
    if (exception is CancellationException) throw exception

    delay(DEVICE_EVENTS_REST_FALLBACK_MILLIS)
    if (closedGeneration == this.socketGeneration) {
        val selectedDevice = this._state.value.selectedDevice
        if (selectedDevice?.id == device.id) {
            this.subscribe(device = selectedDevice)
        }
    }
}
