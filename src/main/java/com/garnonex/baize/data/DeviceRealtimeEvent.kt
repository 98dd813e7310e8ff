/*
 * Carries one realtime event: a type tag plus optional device data.
 */
package com.garnonex.baize.data

data class DeviceRealtimeEvent(
    val type: String,
    val deviceId: String? = null,
    val payload: RealtimePayload? = null,
    val device: BaizeDevice? = null,
)
