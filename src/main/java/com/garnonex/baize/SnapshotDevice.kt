/*
 * Fetches a fresh copy of the device from the API under the given membership scope.
 */
package com.garnonex.baize

import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.MembershipRequestScope

internal suspend fun BaizeViewModel.snapshotDevice(
    device: BaizeDevice,
    scope: MembershipRequestScope,
): BaizeDevice {
    return this.api.device(id = device.id, scope = scope)
}
