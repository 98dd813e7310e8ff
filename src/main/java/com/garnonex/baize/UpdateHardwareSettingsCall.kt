/*
 * Sends one device's speaker volume and screen brightness, either possibly null, to the API with a
 * caller-supplied scope, returning the resulting device settings.
 */
package com.garnonex.baize

import com.garnonex.baize.data.DeviceSettings
import com.garnonex.baize.data.MembershipRequestScope

internal class UpdateHardwareSettingsCall(
    private val model: BaizeViewModel,
    private val deviceId: String,
    private val speakerVolume: Int?,
    private val screenBrightness: Int?,
) {
    suspend operator fun invoke(scope: MembershipRequestScope): DeviceSettings =
        model.api.updateHardwareSettings(deviceId, speakerVolume, screenBrightness, scope)
}
