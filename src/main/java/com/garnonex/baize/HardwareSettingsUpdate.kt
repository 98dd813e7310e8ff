/*
 * Runs a hardware-settings change for one device through an account operation that receives the
 * current user id, a freshly captured membership scope and the update call to run with that scope.
 */
package com.garnonex.baize

import com.garnonex.baize.data.AccountOperation
import com.garnonex.baize.data.DeviceSettings

internal class HardwareSettingsUpdate(
    private val request: AccountOperation,
    private val model: BaizeViewModel,
    private val deviceId: String,
    private val speakerVolume: Int?,
    private val screenBrightness: Int?,
) {
    /**
     * Volume and brightness pass through unchanged, nulls included, to the update call.
     */
    suspend operator fun invoke(): DeviceSettings = request.execute(
        currentUserId = { model._state.value.user?.id },
        currentScope = { CaptureMembershipScopeCall(model.api)() },
        action = { scope -> UpdateHardwareSettingsCall(model, deviceId, speakerVolume, screenBrightness)(scope) },
    )
}
