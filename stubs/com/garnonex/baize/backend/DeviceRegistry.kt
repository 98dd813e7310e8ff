// Stand-in for the Baize app's backend, which can't be had here: the one device registry that the backend
// stand-in and the simulated Bluetooth device share. The devices it starts with, and their dialogues,
// diaries and memories, come from devices.json beside this file (times are relative to today, Beijing time).
package com.garnonex.baize.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

class DialogueRecord(val id: String, val userText: String, val baizeText: String, val emotion: String?, val createdAt: Instant)

class DiaryRecord(
    val id: String,
    val date: LocalDate,
    val title: String,
    val summary: String,
    val body: List<String>,
    val emotion: String?,
    val generatedAt: Instant,
) {
    var revision: Int = 1

    /** Sent in the older diary row form (no V2 keys), as a server before diary V2 did. */
    var legacy: Boolean = false
}

class MemoryRecord(val id: String, var type: String, var content: String, val createdAt: Instant) {
    var revision: Int = 1
    var updatedAt: Instant = createdAt
    var scope: String = "device"

    /** "manual" for memories the user added; the device's own are "dialogue". */
    var source: String = "dialogue"
}

/** One companion device: what it reports about itself, whose it is, and what it has recorded. */
class DeviceRecord(
    val id: String,
    val sourceDeviceId: String,
    val clientId: String,
    /** The 6-digit code that binds the device (spoken by the device, or sent in its Bluetooth bind ticket). */
    val activationCode: String,
    var displayName: String,
    val productCode: String,
    val productDisplayName: String,
    val model: String,
    val board: String,
    val displayProfile: String,
) {
    var ownerId: String? = null
    var boundAt: Instant? = null
    var online: Boolean = false
    var lastOnlineAt: Instant? = null
    var batteryPercent: Int? = null
    var batteryUpdatedAt: Instant? = null
    var firmwareVersion: String = ""
    var assetsVersion: String = ""
    var eyeThemeId: String? = null
    var userCallName: String = "主人"
    var personalityMode: String = "gentle"
    var speakerVolume: Int = 60
    var screenBrightness: Int = 80
    var wifiSsid: String? = null
    val dialogues = mutableListOf<DialogueRecord>()
    val diaries = mutableListOf<DiaryRecord>()
    val memories = mutableListOf<MemoryRecord>()

    /** Called after every change the app may see (status, battery, settings); the events websocket listens here. */
    val listeners = mutableListOf<(DeviceRecord) -> Unit>()

    fun changed() = listeners.toList().forEach { it(this) }

    /** The device as the app reads it (BaizeDevice). The battery is fresh while its reading is under 90 s old. */
    fun json(now: Instant = Instant.now()): Map<String, Any?> = linkedMapOf(
        "id" to id,
        "device_code" to sourceDeviceId,
        "display_name" to displayName,
        "product_code" to productCode,
        "product_display_name" to productDisplayName,
        "source_device_id" to sourceDeviceId,
        "client_id" to clientId,
        "model" to model,
        "board" to board,
        "display_profile" to displayProfile,
        "assets_version" to assetsVersion,
        "online_status" to if (online) "online" else "offline",
        "status" to if (online) "online" else "offline",
        "activity_status" to if (online) "idle" else null,
        "privacy_muted" to false,
        "battery_percent" to batteryPercent,
        "battery_supported" to (batteryPercent != null),
        "battery_updated_at" to batteryUpdatedAt?.let(::timestamp),
        "battery_fresh" to (batteryUpdatedAt?.let { now.epochSecond - it.epochSecond <= 90 } ?: false),
        "firmware_version" to firmwareVersion,
        "last_online_at" to lastOnlineAt?.let(::timestamp),
        "bound_at" to boundAt?.let(::timestamp),
    )
}

class DeviceRegistry(private val state: BackendState) {
    val devices = mutableListOf<DeviceRecord>()

    fun byId(id: String): DeviceRecord? = devices.firstOrNull { it.id == id }

    fun byActivationCode(code: String): DeviceRecord? = devices.firstOrNull { it.activationCode == code }

    fun bySource(sourceDeviceId: String, clientId: String): DeviceRecord? =
        devices.firstOrNull { it.sourceDeviceId == sourceDeviceId && it.clientId == clientId }

    fun ownedBy(account: Account): List<DeviceRecord> = devices.filter { it.ownerId == account.id }.sortedBy { it.boundAt }

    /** The account's device with this id, or the 404 the app shows for a device that isn't (or no longer is) its. */
    fun owned(account: Account, id: String): DeviceRecord =
        byId(id)?.takeIf { it.ownerId == account.id } ?: throw BackendError(404, "设备不存在或已解绑", "device_not_found")

    fun bind(account: Account, device: DeviceRecord, now: Instant = Instant.now()) {
        if (device.ownerId != null && device.ownerId != account.id) throw BackendError(409, "该设备已被其他账号绑定", "device_bound_other")
        if (device.ownerId == null) {
            device.ownerId = account.id
            device.boundAt = now
        }
    }

    fun unbind(device: DeviceRecord) {
        device.ownerId = null
        device.boundAt = null
        device.changed()
    }

    /** Loads devices.json; each device starts unbound, with its records dated relative to today. */
    fun loadSeed(now: Instant = Instant.now()) {
        val text = DeviceRegistry::class.java.getResourceAsStream("devices.json")!!.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val today = now.atZone(SHANGHAI).toLocalDate()
        JsonParser.parseString(text).asJsonObject.getAsJsonArray("devices").map { it.asJsonObject }.forEach { json ->
            val device = DeviceRecord(
                json.text("id"), json.text("source_device_id"), json.text("client_id"), json.text("activation_code"),
                json.text("display_name"), json.text("product_code"), json.text("product_display_name"),
                json.text("model"), json.text("board"), json.text("display_profile"),
            ).apply {
                online = json.get("online").asBoolean
                if (online) lastOnlineAt = now
                batteryPercent = json.get("battery_percent")?.asInt
                batteryUpdatedAt = now
                firmwareVersion = json.text("firmware_version")
                assetsVersion = json.text("assets_version")
            }
            json.getAsJsonArray("dialogues").map { it.asJsonObject }.forEach {
                val day = today.minusDays(it.get("days_ago").asLong)
                val at = day.atTime(LocalTime.parse(it.text("time"))).atZone(SHANGHAI).toInstant()
                device.dialogues += DialogueRecord(state.newId("dlg"), it.text("user_text"), it.text("baize_text"), it.text("emotion"), at)
            }
            json.getAsJsonArray("diaries").map { it.asJsonObject }.forEach {
                val day = today.minusDays(it.get("days_ago").asLong)
                device.diaries += DiaryRecord(
                    state.newId("diary"), day, it.text("title"), it.text("summary"),
                    it.getAsJsonArray("body").map { line -> line.asString }, it.text("emotion"),
                    day.plusDays(1).atTime(2, 0).atZone(SHANGHAI).toInstant(),
                ).apply { legacy = it.get("legacy")?.asBoolean ?: false }
            }
            json.getAsJsonArray("memories").map { it.asJsonObject }.forEach {
                val at = today.minusDays(it.get("days_ago").asLong).atTime(12, 0).atZone(SHANGHAI).toInstant()
                device.memories += MemoryRecord(state.newId("mem"), it.text("type"), it.text("content"), at)
            }
            devices += device
        }
    }

    private fun JsonObject.text(name: String): String = get(name).asString
}
