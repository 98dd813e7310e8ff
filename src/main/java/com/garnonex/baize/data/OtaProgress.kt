/*
 * Holds optional OTA progress figures; Gson builds it through OtaProgressAdapter, so missing or
 * unusable fields stay null.
 */
package com.garnonex.baize.data

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(OtaProgressAdapter::class)
data class OtaProgress(
    val percent: Double? = null,
    val downloadedBytes: Long? = null,
    val totalBytes: Long? = null,
    val speedBytesPerSecond: Long? = null,
)
