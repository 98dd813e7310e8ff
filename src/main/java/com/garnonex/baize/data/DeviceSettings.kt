/*
 * Holds one device's names and mode, with volume, brightness and sync fields null when absent.
 */
package com.garnonex.baize.data

data class DeviceSettings(
    val deviceId: String,
    val baizeNickname: String,
    val userCallName: String,
    val personalityMode: String,
    val speakerVolume: Int? = null,
    val screenBrightness: Int? = null,
    val deviceSyncStatus: String? = null,
    val deviceSyncMessage: String? = null,
)
