/*
 * Counts telemetry changes per device so that a REST snapshot overtaken by newer updates can be
 * spotted. Callers capture() before the request and pass that map to resolveRest.
 */
package com.garnonex.baize.data

class DeviceTelemetryRevision {
    private val revisions = mutableMapOf<String, Long>()

    fun capture(): Map<String, Long> = revisions.toMap()

    fun changed(deviceId: String) {
        // Unknown ids start at zero, so the first change yields 1.
        revisions[deviceId] = (revisions[deviceId] ?: 0L) + 1L
    }

    fun resolveRest(
        snapshot: BaizeDevice,
        current: BaizeDevice?,
        requestedAt: Map<String, Long>,
    ): BaizeDevice {
        val requestedRevision = requestedAt[snapshot.id] ?: 0L
        val currentRevision = revisions[snapshot.id] ?: 0L
        // For example, a capture of 2 and a current count of 3 means a change arrived mid-request.
        return if (currentRevision == requestedRevision) {
            snapshot
        } else {
            // Telemetry changed since the request: prefer the live device, else drop the stale battery reading.
            current?.takeIf { it.id == snapshot.id }
                ?: snapshot.withoutBatteryReading()
        }
    }
}
