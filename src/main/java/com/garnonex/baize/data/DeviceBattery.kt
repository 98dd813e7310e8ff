/*
 * Decides whether a device's battery percentage is shown and what text replaces it. It also merges
 * realtime events into a device snapshot.
 */
package com.garnonex.baize.data

import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime

const val DEVICE_EVENTS_REST_FALLBACK_MILLIS = 30_000L

/** 只有在线、电量受支持且快照 90 秒内鲜活时才暴露百分比。 */
fun BaizeDevice.visibleBatteryPercentage(now: Instant = Instant.now()): Int? {
    if (resolvedOnlineStatus != "online" || batterySupported != true || batteryFresh != true) return null
    val percent = batteryPercent?.takeIf { it in 0..100 } ?: return null
    // A null or malformed timestamp hides the reading instead of throwing.
    val updatedAt = runCatching { OffsetDateTime.parse(batteryUpdatedAt).toInstant() }.getOrNull() ?: return null
    val age = Duration.between(updatedAt, now)
    // A future timestamp is rejected; for example, updated 90 s ago shows the percentage and 91 s
    // ago hides it.
    return percent.takeIf { !age.isNegative && age <= Duration.ofSeconds(90) }
}

fun BaizeDevice.batteryDisplayText(detail: Boolean = false, now: Instant = Instant.now()): String {
    visibleBatteryPercentage(now)?.let { return "$it%" }
    // The summary text is the same for every state, while the detail view separates offline from
    // not yet synced.
    return if (!detail) "电量待同步"
    else if (resolvedOnlineStatus == "offline") "设备离线"
    else "暂未同步"
}

fun BaizeDevice.withoutBatteryReading() = copy(
    batteryPercent = null,
    batteryUpdatedAt = null,
    batterySupported = null,
    batteryFresh = null
)

/** 事件未指定设备或指定本设备时生效；完整快照仅在 id 相同时覆盖，否则按载荷更新字段。 */
fun BaizeDevice.applying(event: DeviceRealtimeEvent): BaizeDevice {
    if (event.deviceId != null && event.deviceId != id) return this
    // A full snapshot for another id keeps this device and skips the payload.
    event.device?.let { return if (it.id == id) it else this }
    event.payload?.let { return applying(it) }
    return this
}
