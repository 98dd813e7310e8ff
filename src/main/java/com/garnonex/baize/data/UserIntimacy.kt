/*
 * Carries a user's intimacy level, score, level bounds and progress, with Gson mapping snake_case
 * keys such as level_min.
 */
package com.garnonex.baize.data

import com.google.gson.annotations.SerializedName

data class UserIntimacy(
    val level: String,
    val score: Int,
    @SerializedName("level_min") val levelMin: Int,
    @SerializedName("level_max") val levelMax: Int?,
    val progress: Double?,
    @SerializedName("device_id") val deviceId: String? = null,
)
