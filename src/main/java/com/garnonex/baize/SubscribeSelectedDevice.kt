/*
 * Runs a device snapshot through an AccountOperation and stores it only if no newer home load
 * started and the same device is still selected; any failure other than cancellation is dropped.
 */
package com.garnonex.baize

import com.garnonex.baize.data.AccountOperation
import com.garnonex.baize.data.BaizeDevice

import java.util.concurrent.CancellationException

internal suspend fun BaizeViewModel.subscribeSelectedDevice(
    operation: AccountOperation,
    loadGeneration: Int,
    device: BaizeDevice,
) {
    try {
        val fresh = operation.execute(
            currentUserId = { this._state.value.user?.id },
            currentScope = this.api::captureMembershipScope,
            action = { scope -> this.snapshotDevice(device = device, scope = scope) },
        )

        if (loadGeneration != this.homeLoadGeneration) return

        val hasSameSelection = this._state.value.selectedDevice?.id == device.id
        // Both the selection and the returned device must match the requested id.
        if (!hasSameSelection || fresh.id != device.id) return

        this.replaceDevice(device = fresh)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed snapshot leaves the current device untouched.
    }
}
