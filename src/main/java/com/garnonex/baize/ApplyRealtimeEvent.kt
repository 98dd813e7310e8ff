/*
 * Passes a realtime event to applyEvent only if its socket generation is current and its device is
 * still selected.
 */
package com.garnonex.baize

import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.DeviceRealtimeEvent

internal fun BaizeViewModel.applyRealtimeEvent(
    generation: Int,
    device: BaizeDevice,
    event: DeviceRealtimeEvent,
) {
    if (generation != this.socketGeneration) return
    if (this._state.value.selectedDevice?.id != device.id) return

    this.applyEvent(event = event)
}
