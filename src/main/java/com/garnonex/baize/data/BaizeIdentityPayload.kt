/*
 * Gson-mapped identity payload whose snake_case JSON keys bind to camelCase properties through
 * SerializedName; every field is nullable with a null default, so absent keys stay null.
 */
package com.garnonex.baize.data

import com.google.gson.annotations.SerializedName

internal data class BaizeIdentityPayload(
    @SerializedName("auto_bind") val autoBind: Boolean? = null,
    @SerializedName("wifi_connected") val wifiConnected: Boolean? = null,
    val type: String? = null,
    val version: Int? = null,
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("source_device_id") val sourceDeviceId: String? = null,
    @SerializedName("client_id") val clientId: String? = null
)
