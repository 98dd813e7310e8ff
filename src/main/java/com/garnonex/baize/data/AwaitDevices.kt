/*
 * Suspends until the device list is completed, returning it or rethrowing failure.
 */
package com.garnonex.baize.data

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitDevices(result: CompletableDeferred<List<BlufiDiscoveredDevice>>): List<BlufiDiscoveredDevice> =
    result.await()
