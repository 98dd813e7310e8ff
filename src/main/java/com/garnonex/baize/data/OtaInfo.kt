/*
 * Describes one device's current and latest versions, update availability, release note and
 * optional assets and firmware operations.
 */
package com.garnonex.baize.data

data class OtaInfo(
    val deviceId: String,
    val currentVersion: String,
    val latestVersion: String,
    val updateAvailable: Boolean,
    val releaseNote: String,
    val assetsOperation: AssetsOtaOperation? = null,
    val firmwareOperation: AssetsOtaOperation? = null,
)
