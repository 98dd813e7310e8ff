/*
 * Holds one device record read by Gson, with two adapters normalizing the battery fields, and
 * derives display values from its raw fields on each read: labels share one four-character suffix,
 * and eye-asset support depends on board and display profile.
 */
package com.garnonex.baize.data

import com.google.gson.annotations.JsonAdapter
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

data class BaizeDevice(
    val id: String,
    val deviceCode: String? = null,
    val displayName: String,
    val productCode: String? = null,
    val productDisplayName: String? = null,
    val sourceDeviceId: String? = null,
    val clientId: String? = null,
    val model: String? = null,
    val board: String? = null,
    val displayProfile: String? = null,
    val assetsVersion: String? = null,
    val onlineStatus: String? = null,
    val status: String? = null,
    val activityStatus: String? = null,
    val privacyMuted: Boolean? = null,
    @JsonAdapter(BatteryPercentageAdapter::class)
    val batteryPercent: Int? = null,
    @JsonAdapter(BatteryBooleanAdapter::class)
    val batterySupported: Boolean? = null,
    val batteryUpdatedAt: String? = null,
    @JsonAdapter(BatteryBooleanAdapter::class)
    val batteryFresh: Boolean? = null,
    val firmwareVersion: String? = null,
    val lastOnlineAt: String? = null,
    val boundAt: String? = null,
) {
    /**
     * Never null: it takes onlineStatus, then status, then "unknown".
     */
    val resolvedOnlineStatus: String
        get() = onlineStatus ?: status ?: "unknown"

    /**
     * For example, "AA:BB:CC:DD:EE:FF" loses its colons and keeps "EEFF"; an id shorter than four
     * characters keeps all it has.
     */
    val macSuffix: String
        get() = (sourceDeviceId ?: id)
            .replace(":", "")
            .takeLast(4)
            .uppercase(Locale.ROOT)

    /**
     * A blank or null model is dropped, which leaves only the suffix part with no separator.
     */
    val identityLabel: String
        get() = listOfNotNull(
            model?.takeIf { it.isNotBlank() },
            "尾号 $macSuffix",
        ).joinToString(" · ")

    val selectionLabel: String
        get() = "$displayName · 尾号 $macSuffix"

    val supportsEyeAssetsUpdate: Boolean
        get() {
            // Shadows the property; model is used when board is null, and the value is compared
            // trimmed and lowercase.
            val board = (board ?: model ?: "").trim().lowercase(Locale.ROOT)
            if (board !in setOf("zhengchen_eye", "miaomiao-esp32s3")) {
                return false
            }
            val profile = displayProfile?.trim()?.lowercase(Locale.ROOT).orEmpty()
            // A null or blank profile counts as supported.
            return profile.isEmpty() || profile in setOf("160x160-gif1", "240x240-gif1")
        }

    val eyeAssetsUnsupportedMessage: String
        get() = "当前型号暂不支持动画资源更新"

    // Days since binding, counting the binding day as day 1; null if unbound or unparsable.
    val companionDays: Int?
        get() = boundAt?.let { bound ->
            runCatching {
                // The system zone sets both dates, so the day count rolls over at local midnight.
                val zone = ZoneId.systemDefault()
                val boundDate = OffsetDateTime.parse(bound)
                    .atZoneSameInstant(zone)
                    .toLocalDate()
                val today = LocalDate.now(zone)
                // A bound date after today gives a negative gap that maxOf lifts to 1; a binding
                // yesterday gives 2.
                maxOf(1, ChronoUnit.DAYS.between(boundDate, today).toInt() + 1)
            }.getOrNull()
        }
}
