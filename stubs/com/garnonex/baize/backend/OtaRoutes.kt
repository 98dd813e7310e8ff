// Stand-in for the Baize app's backend, which can't be had here: a device's firmware and eye-asset updates.
// OTA info (current and latest version, release note, the last operation of each kind), starting a firmware
// upgrade, the eye-asset check, and operations that advance on their own every OTA_STEP_MILLIS (queued,
// downloading with a percent, validating, succeeded), each step also sent as a device event.
package com.garnonex.baize.backend

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** The firmware every device is offered, and the eye assets its check installs. */
const val LATEST_FIRMWARE = "2.3.0"
const val LATEST_FIRMWARE_NOTE = "优化语音唤醒与续航，修复偶发断网后无法重连的问题。"
const val LATEST_ASSETS = "1.1.0"

class OtaOperationRecord(val id: String, val scope: String, val targetVersion: String) {
    var status: String = "queued"
    var percent: Int? = null
    var reportedVersion: String? = null
    var errorReason: String? = null

    fun json(): Map<String, Any?> = linkedMapOf(
        "operation_id" to id,
        "status" to status,
        "target_theme_id" to null,
        "target_version" to targetVersion,
        "reported_version" to reportedVersion,
        "error_reason" to errorReason,
        "scope" to scope,
        "progress" to percent?.let { mapOf("percent" to it, "downloaded_bytes" to it * 20_480L, "total_bytes" to 2_048_000L) },
    )
}

/** The last firmware and eye-asset operation of each device (BackendState.ota). */
class OtaRegistry {
    val firmware = mutableMapOf<String, OtaOperationRecord>()
    val assets = mutableMapOf<String, OtaOperationRecord>()
}

/** Time between two steps of a running operation. */
const val OTA_STEP_MILLIS = 250L

private val steps = ScheduledThreadPoolExecutor(1) { Thread(it, "backend-ota").apply { isDaemon = true } }

fun otaInfoJson(state: BackendState, device: DeviceRecord): Map<String, Any?> = linkedMapOf(
    "device_id" to device.id,
    "current_version" to device.firmwareVersion,
    "latest_version" to LATEST_FIRMWARE,
    "update_available" to (device.firmwareVersion != LATEST_FIRMWARE),
    "release_note" to LATEST_FIRMWARE_NOTE,
    "assets_operation" to state.ota.assets[device.id]?.json(),
    "firmware_operation" to state.ota.firmware[device.id]?.json(),
)

/** Runs the operation one step at a time; at the end the device reports the target version. */
private fun advance(state: BackendState, device: DeviceRecord, operation: OtaOperationRecord, log: (String) -> Unit) {
    val plan = listOf<OtaOperationRecord.() -> Unit>(
        { status = "downloading"; percent = 30 },
        { percent = 70 },
        { percent = 100 },
        { status = "validating"; percent = null },
        {
            status = "succeeded"
            reportedVersion = targetVersion
            if (scope == "firmware") device.firmwareVersion = targetVersion else device.assetsVersion = targetVersion
        },
    )
    plan.forEachIndexed { index, step ->
        steps.schedule({
            synchronized(state) {
                if (!device.online && operation.status != "succeeded") {
                    operation.status = "failed"
                    operation.errorReason = "设备已离线"
                } else if (operation.status != "failed") {
                    operation.step()
                }
                log("ota ${operation.id} ${operation.status} ${operation.percent ?: ""}")
                device.changed()
            }
        }, OTA_STEP_MILLIS * (index + 1), TimeUnit.MILLISECONDS)
    }
}

fun otaRoutes(state: BackendState, log: (String) -> Unit): List<BackendRoute> = listOf(
    BackendRoute("GET", "/api/app/devices/{id}/ota", signedIn = true) { call ->
        jsonResponse(otaInfoJson(state, state.devices.owned(call.account, call.pathParams[0])))
    },
    BackendRoute("POST", "/api/app/devices/{id}/ota/upgrade", signedIn = true) { call ->
        val device = state.devices.owned(call.account, call.pathParams[0])
        val running = state.ota.firmware[device.id]?.takeIf { it.status in setOf("queued", "downloading", "validating") }
        val message = when {
            !device.online -> "白泽幼灵当前不在线，请先让它联网后再升级"
            running != null -> "升级已在进行中"
            device.firmwareVersion == LATEST_FIRMWARE -> "白泽幼灵已是最新版本"
            else -> "已发起升级，白泽幼灵将下载并安装新版本"
        }
        val operation = running ?: if (device.online && device.firmwareVersion != LATEST_FIRMWARE) {
            OtaOperationRecord(state.newId("ota"), "firmware", LATEST_FIRMWARE).also {
                state.ota.firmware[device.id] = it
                advance(state, device, it, log)
                device.changed()
            }
        } else null
        jsonResponse(
            linkedMapOf(
                "requested" to (operation != null),
                "device_online" to device.online,
                "message" to message,
                "ota" to otaInfoJson(state, device),
                "operation" to operation?.json(),
            ),
        )
    },
    // The legacy form of the eye-asset update: a check for new assets, with no theme in the body.
    BackendRoute("POST", "/api/app/devices/{id}/eye-assets/upgrade", signedIn = true) { call ->
        // The same path installs a theme when the body names one (EyeThemeRoutes.kt).
        if (call.body.has("theme_id")) return@BackendRoute installEyeTheme(state, call, log)
        val device = state.devices.owned(call.account, call.pathParams[0])
        val upToDate = device.assetsVersion == LATEST_ASSETS
        val running = state.ota.assets[device.id]?.takeIf { it.status in setOf("queued", "downloading", "validating") }
        val operation = running ?: if (device.online && !upToDate) {
            OtaOperationRecord(state.newId("assets"), "assets", LATEST_ASSETS).also {
                state.ota.assets[device.id] = it
                advance(state, device, it, log)
                device.changed()
            }
        } else null
        val status = when {
            !device.online -> "queued"
            operation != null -> "check_queued"
            else -> "up_to_date"
        }
        jsonResponse(
            linkedMapOf(
                "requested" to (operation != null || !device.online),
                "device_online" to device.online,
                "message" to if (device.online) "已发起动画资源检查" else "设备不在线，联网后会自动检查",
                "status" to status,
                "installed" to (device.online && upToDate),
                "scope" to "assets",
                "error" to null,
                "update_available" to !upToDate,
                "processing" to (operation != null),
                "assets_version" to device.assetsVersion,
                "operation" to operation?.json(),
            ),
        )
    },
)
