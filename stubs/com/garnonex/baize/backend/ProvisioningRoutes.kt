// Stand-in for the Baize app's backend, which can't be had here: the binding status of a device being
// provisioned, looked up in the shared DeviceRegistry by the ids the device reported over Bluetooth. A device
// counts as registered once it is online (the simulated BluFi device comes online when it joins Wi-Fi);
// binding it then goes through POST /api/app/devices/bind with the activation code from its bind ticket.
package com.garnonex.baize.backend

fun provisioningRoutes(state: BackendState, log: (String) -> Unit): List<BackendRoute> = listOf(
    BackendRoute("POST", "/api/app/devices/provisioning-status", signedIn = true) { call ->
        val device = state.devices.bySource(call.requireString("source_device_id").trim(), call.requireString("client_id").trim())
        val status = when {
            device == null -> "registering"
            device.ownerId == call.account.id -> "bound_current"
            device.ownerId != null -> "bound_other"
            !device.online -> "registering"
            else -> "unbound"
        }
        log("provisioning status of ${device?.id ?: "unknown device"}: $status")
        jsonResponse(mapOf(
            "status" to status,
            "device" to device?.takeIf { status == "bound_current" }?.json(),
            "message" to if (status == "registering") "设备正在向服务器登记" else null,
        ))
    },
)
