package com.garnonex.baize.data

internal data class BoundDeviceSelection(
    val devices: List<BaizeDevice>,
    val selectedDevice: BaizeDevice,
)

// Replaces any entry with the bound device's id by the bound device (appended last),
// keeping the current selection if it is still in the list, otherwise selecting the bound device.
internal fun resolveBoundDeviceSelection(
    devices: List<BaizeDevice>,
    current: BaizeDevice?,
    bound: BaizeDevice,
): BoundDeviceSelection {
    /**
     * Filtering by id before appending keeps at most one entry with the bound id, and it is always
     * the bound instance, last.
     */
    val mergedDevices = devices.filterNot { device -> device.id == bound.id } + bound
    /**
     * Matching is by id, so a stale current object still selects its fresh list entry; a null
     * current falls back to bound.
     */
    val selectedDevice = mergedDevices.firstOrNull { device -> device.id == current?.id } ?: bound
    return BoundDeviceSelection(
        devices = mergedDevices,
        selectedDevice = selectedDevice,
    )
}
