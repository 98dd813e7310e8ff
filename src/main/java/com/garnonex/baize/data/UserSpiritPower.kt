/*
 * Holds a user's spirit power balance, where only current and daily_limit are required and the
 * other wire fields default to null when built from Kotlin. balanceKnown is a JVM transient field,
 * so Gson's default exclusion neither reads nor writes it, and a Kotlin caller that omits it gets
 * true.
 */
package com.garnonex.baize.data

import com.google.gson.annotations.SerializedName
import kotlin.jvm.Transient

data class UserSpiritPower(
    val current: Int,
    @SerializedName("daily_limit") val dailyLimit: Int,
    val max: Int? = null,
    @SerializedName("recovery_per_hour") val recoveryPerHour: Int? = null,
    @SerializedName("conversation_cost") val conversationCost: Int? = null,
    @SerializedName("product_day_boundary_hour") val productDayBoundaryHour: Int? = null,
    @SerializedName("updated_at") val updatedAt: String? = null,
    @SerializedName("last_recovered_on") val lastRecoveredOn: String? = null,
    @SerializedName("checked_in_today") val checkedInToday: Boolean? = null,
    @SerializedName("spirit_dew_count") val spiritDewCount: Int? = null,
    @SerializedName("spirit_dew_amount") val spiritDewAmount: Int? = null,
    @SerializedName("consumption_exempt") val consumptionExempt: Boolean? = null,
    @Transient
    val balanceKnown: Boolean = true,
)
