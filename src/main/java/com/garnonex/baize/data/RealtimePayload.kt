/*
 * Holds one device's realtime fields as Gson reads them. Every field is nullable and defaults to
 * null.
 */
package com.garnonex.baize.data

import com.google.gson.annotations.JsonAdapter

data class RealtimePayload(
    val displayName: String? = null,
    val productCode: String? = null,
    val productDisplayName: String? = null,
    val onlineStatus: String? = null,
    val activityStatus: String? = null,
    val privacyMuted: Boolean? = null,
    @field:JsonAdapter(BatteryPercentageAdapter::class)
    val batteryPercent: Int? = null,
    @field:JsonAdapter(BatteryBooleanAdapter::class)
    val batterySupported: Boolean? = null,
    val batteryUpdatedAt: String? = null,
    @field:JsonAdapter(BatteryBooleanAdapter::class)
    val batteryFresh: Boolean? = null,
    val firmwareVersion: String? = null,
    val lastOnlineAt: String? = null
)
