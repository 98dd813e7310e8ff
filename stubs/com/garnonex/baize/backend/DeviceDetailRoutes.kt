// Stand-in for the Baize app's backend, which can't be had here: one device's status refresh, connection
// diagnostic, settings (companion names, speaker volume, screen brightness), unbinding, and the events
// websocket that sends a DeviceRealtimeEvent whenever the device changes (DeviceRecord.changed()).
package com.garnonex.baize.backend

import java.time.Instant
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

/** The device's settings as the app reads them (DeviceSettings). */
fun DeviceRecord.settingsJson(): Map<String, Any?> = linkedMapOf(
    "device_id" to id,
    "baize_nickname" to displayName,
    "user_call_name" to userCallName,
    "personality_mode" to personalityMode,
    "speaker_volume" to speakerVolume,
    "screen_brightness" to screenBrightness,
    "device_sync_status" to if (online) "synced" else "pending",
    "device_sync_message" to if (online) "已同步到设备" else "设备离线，联网后自动同步",
)

/** One realtime event (DeviceRealtimeEvent): the full device and its status fields as payload. */
fun DeviceRecord.eventJson(type: String = "device.updated"): Map<String, Any?> {
    val device = json()
    val payloadKeys = listOf(
        "display_name", "product_code", "product_display_name", "online_status", "activity_status", "privacy_muted",
        "battery_percent", "battery_supported", "battery_updated_at", "battery_fresh", "firmware_version", "last_online_at",
    )
    return linkedMapOf("type" to type, "device_id" to id, "payload" to payloadKeys.associateWith { device[it] }, "device" to device)
}

private fun nameOf(call: BackendCall, key: String, max: Int): String? {
    if (!call.body.has(key)) return null
    val value = call.string(key)?.trim().orEmpty()
    if (value.isEmpty() || value.codePointCount(0, value.length) > max) throw BackendError(400, "名称需为 1-$max 个字", "name_invalid")
    return value
}

private fun percentOf(call: BackendCall, key: String, range: IntRange): Int? {
    val element = call.body.get(key)?.takeIf { !it.isJsonNull } ?: return null
    val value = runCatching { element.asInt }.getOrNull()
    if (value == null || value !in range) throw BackendError(400, "数值需在 ${range.first}-${range.last} 之间", "setting_invalid")
    return value
}

fun deviceDetailRoutes(state: BackendState, log: (String) -> Unit): List<BackendRoute> = listOf(
    BackendRoute("POST", "/api/app/devices/{id}/refresh-status", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        // An online device answers with a fresh battery reading.
        if (device.online) {
            device.lastOnlineAt = Instant.now()
            if (device.batteryPercent != null) device.batteryUpdatedAt = Instant.now()
            device.changed()
        }
        jsonResponse(device.json())
    },
    BackendRoute("GET", "/api/app/devices/{id}/connection", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        jsonResponse(
            mapOf(
                "online" to device.online,
                "matched_identifier" to if (device.online) "client_id" else null,
                "matched_value" to if (device.online) device.clientId else null,
                "active_identifiers" to if (device.online) listOf("client_id", "source_device_id") else emptyList(),
            ),
        )
    },
    BackendRoute("GET", "/api/app/devices/{id}/settings", signedIn = true) { call ->
        jsonResponse(state.devices.owned(call.account, call.pathParams[0]).settingsJson())
    },
    BackendRoute("PUT", "/api/app/devices/{id}/settings", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        val nickname = nameOf(call, "baize_nickname", 12)
        val callName = nameOf(call, "user_call_name", 12)
        val volume = percentOf(call, "speaker_volume", 0..100)
        val brightness = percentOf(call, "screen_brightness", 10..100)
        nickname?.let { device.displayName = it }
        callName?.let { device.userCallName = it }
        volume?.let { device.speakerVolume = it }
        brightness?.let { device.screenBrightness = it }
        log("device ${device.id} settings: ${call.body}")
        device.changed()
        jsonResponse(device.settingsJson())
    },
    BackendRoute("POST", "/api/app/devices/{id}/unbind", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        state.devices.unbind(device)
        log("device ${device.id} unbound from ${call.account.id}")
        jsonResponse(emptyMap<String, Any>())
    },
    BackendRoute("GET", "/api/app/devices/{id}/events", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        val owner = call.account.id
        MockResponse().withWebSocketUpgrade(DeviceEventsSocket(state, device, owner))
    },
)

/** The server side of one events websocket: sends each change of the device until it closes or is unbound. */
private class DeviceEventsSocket(
    private val state: BackendState,
    private val device: DeviceRecord,
    private val ownerId: String,
) : WebSocketListener() {
    private var listener: ((DeviceRecord) -> Unit)? = null

    override fun onOpen(webSocket: WebSocket, response: Response) {
        val send: (DeviceRecord) -> Unit = { changed ->
            if (changed.ownerId != ownerId) webSocket.close(4404, "device unbound")
            else webSocket.send(backendGson.toJson(changed.eventJson()))
        }
        synchronized(state) { listener = send; device.listeners += send; send(device) }
    }

    private fun stop() = synchronized(state) { listener?.let { device.listeners -= it }; listener = null }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        stop()
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = stop()

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = stop()
}
