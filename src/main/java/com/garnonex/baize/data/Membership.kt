/*
 * Holds a user's membership record and derives display values from it; the expiry text turns the
 * effective end time into Shanghai time, or null when it cannot be parsed.
 */
package com.garnonex.baize.data

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

data class Membership(
    val status: String = "none",
    val isActive: Boolean = false,
    val startedAt: String? = null,
    val expiresAt: String? = null,
    val spiritPowerExempt: Boolean = false,
    val accessUntil: String? = null,
    val lastExpiredAt: String? = null,
    val state: String? = null,
    val version: Long? = null,
    val entitlements: List<String>? = null,
    val sources: List<MembershipSource>? = null,
    val sync: MembershipSync? = null
) {
    /**
     * accessUntil takes precedence; expiresAt is used only when accessUntil is null.
     */
    val effectiveAccessUntil: String?
        get() = accessUntil ?: expiresAt

    val consumptionExempt: Boolean
        get() = isActive && spiritPowerExempt

    /**
     * isActive is checked first, so an active record shows the member title even if status reads
     * expired.
     */
    val displayTitle: String
        get() = when {
            isActive -> "白泽会员"
            status == "expired" -> "会员已到期"
            else -> "暂未开通"
        }

    val expiryDisplay: String?
        get() = effectiveAccessUntil?.let { raw ->
            runCatching {
                // Needs ISO-8601 text with an offset; anything else throws, and runCatching turns
                // that into null.
                val offset = OffsetDateTime.parse(raw)
                val shanghai = offset.atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
                shanghai.format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm（北京时间）", Locale.SIMPLIFIED_CHINESE))
            }.getOrNull()
        }
}
