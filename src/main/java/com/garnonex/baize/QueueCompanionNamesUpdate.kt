/*
 * Sends a companion-name update through the request's execute, then bumps both load generations,
 * applies the returned names to every listed device and to the selected one in state, and reloads
 * home.
 */
package com.garnonex.baize

import com.garnonex.baize.data.DeviceNamesRequest
import com.garnonex.baize.data.DeviceSettings
import com.garnonex.baize.data.applyingCompanionNames

internal class QueueCompanionNamesUpdate(
    private val model: BaizeViewModel,
    private val request: DeviceNamesRequest,
) {
    suspend operator fun invoke(): DeviceSettings {
        val settings = request.execute(
            currentUserId = { model._state.value.user?.id },
            currentScope = { CaptureMembershipScopeCall(model.api)() },
            update = { deviceId, update, scope -> UpdateCompanionNamesCall(model.api)(deviceId, update, scope) },
        )
        // Reached only after execute returns; if it throws, the counters, the state and home stay
        // unchanged.
        model.homeLoadGeneration += 1
        model.deviceRefreshGeneration += 1
        model._state.value = model._state.value.copy(
            devices = model._state.value.devices.map { it.applyingCompanionNames(settings) },
            selectedDevice = model._state.value.selectedDevice?.applyingCompanionNames(settings),
        )
        model.loadHome()
        return settings
    }
}
