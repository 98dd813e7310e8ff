/*
 * Ends a device scan after a fixed delay by completing the result with the collected devices.
 */
package com.garnonex.baize.data

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal suspend fun completeScan(
    result: CompletableDeferred<List<BlufiDiscoveredDevice>>,
    found: LinkedHashMap<String, BlufiDiscoveredDevice>
) {
    delay(BlufiProvisioningSession.DEVICE_SCAN_TIMEOUT_MS)
    // Service advertisers sort first, then stronger rssi; complete does nothing if a failure
    // already completed the result.
    result.complete(
        found.values
            .sortedWith(compareByDescending<BlufiDiscoveredDevice> { it.advertisesBluFiService }.thenByDescending { it.rssi })
    )
}
