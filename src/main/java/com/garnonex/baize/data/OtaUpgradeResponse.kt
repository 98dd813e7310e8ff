/*
 * Carries the requested and deviceOnline flags, a message, and optional OTA info and operation.
 */
package com.garnonex.baize.data

data class OtaUpgradeResponse(
    val requested: Boolean,
    val deviceOnline: Boolean,
    val message: String,
    val ota: OtaInfo? = null,
    val operation: AssetsOtaOperation? = null,
)
