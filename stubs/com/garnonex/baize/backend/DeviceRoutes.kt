// Stand-in for the Baize app's backend, which can't be had here: the device list, binding a device by its
// activation code, and one device, answered from the shared DeviceRegistry.
package com.garnonex.baize.backend

private val ACTIVATION_CODE = Regex("\\d{6}")

fun deviceRoutes(state: BackendState, log: (String) -> Unit): List<BackendRoute> = listOf(
    BackendRoute("GET", "/api/app/devices", signedIn = true) { call ->
        jsonResponse(mapOf("items" to state.devices.ownedBy(call.account).map { it.json() }))
    },
    BackendRoute("POST", "/api/app/devices/bind", signedIn = true) { call ->
        val code = call.requireString("device_code").trim()
        if (!ACTIVATION_CODE.matches(code)) throw BackendError(400, "请输入设备上显示的 6 位激活码", "device_code_invalid")
        val device = state.devices.byActivationCode(code) ?: throw BackendError(404, "激活码无效，请确认后重试", "device_code_not_found")
        state.devices.bind(call.account, device)
        log("device ${device.id} bound to ${call.account.id}")
        jsonResponse(device.json())
    },
    BackendRoute("GET", "/api/app/devices/{id}", signedIn = true) { call ->
        jsonResponse(state.devices.owned(call.account, call.pathParams[0]).json())
    },
)
