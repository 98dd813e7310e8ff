/*
 * Records the device and two generation counters when an eye-theme snapshot is requested. The
 * snapshot's assets version is later accepted only if nothing changed in between and the version
 * is new.
 */
package com.garnonex.baize.data

class ConfirmedEyeThemeSnapshotRequest(
    device: BaizeDevice,
    private val selectionGeneration: Int,
    private val requestGeneration: Int,
) {
    private val deviceId = device.id
    private val startingAssetsVersion = device.assetsVersion

    fun resolve(
        snapshot: BaizeDevice,
        current: BaizeDevice?,
        currentSelectionGeneration: Int,
        currentRequestGeneration: Int,
        telemetryRevision: DeviceTelemetryRevision,
    ): BaizeDevice? {
        val currentMatchesSnapshot = currentSelectionGeneration == selectionGeneration &&
            currentRequestGeneration == requestGeneration &&
            current?.id == deviceId &&
            snapshot.id == deviceId
        // A newer selection or request, or a different device, makes this response stale.
        if (!currentMatchesSnapshot) return null
        val activeDevice = current ?: return null
        // The local assets version changed after the request began, so the snapshot must not
        // overwrite it.
        if (activeDevice.assetsVersion != startingAssetsVersion) return null
        val confirmedVersion = snapshot.assetsVersion?.takeIf(String::isNotBlank) ?: return null
        if (confirmedVersion == activeDevice.assetsVersion) return null
        telemetryRevision.changed(deviceId)
        return activeDevice.copy(assetsVersion = confirmedVersion)
    }
}
