/*
 * Handles a socket closing for a device: ignores stale generations, starts a new generation, drops
 * the selected device's battery reading, then launches reconnectDevice in viewModelScope.
 */
package com.garnonex.baize

import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.withoutBatteryReading

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

internal fun BaizeViewModel.replaceAndReconnect(
    generation: Int,
    device: BaizeDevice,
) {
    if (generation != this.socketGeneration) return

    // Bumping first means realtime events and earlier reconnect runs carrying the old generation
    // are ignored.
    this.socketGeneration += 1
    val closedGeneration = this.socketGeneration
    this.telemetryRevision.changed(deviceId = device.id)

    val selectedDevice = this._state.value.selectedDevice
    if (selectedDevice?.id == device.id) {
        this.replaceDevice(device = selectedDevice.withoutBatteryReading())
    }

    this.reconnectJob = viewModelScope.launch { this@replaceAndReconnect.reconnectDevice(closedGeneration = closedGeneration, device = device) }
}
