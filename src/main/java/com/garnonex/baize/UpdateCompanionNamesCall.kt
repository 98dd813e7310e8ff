package com.garnonex.baize

import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.CompanionNamesUpdate
import com.garnonex.baize.data.DeviceSettings
import com.garnonex.baize.data.MembershipRequestScope

/**
 * Sends a companion-name update for one device with a membership scope captured beforehand,
 * returning the device settings the server reports.
 */
internal class UpdateCompanionNamesCall(private val api: BaizeApi) {
    suspend operator fun invoke(
        deviceId: String,
        update: CompanionNamesUpdate,
        scope: MembershipRequestScope,
    ): DeviceSettings = api.updateCompanionNames(deviceId, update, scope)
}
