/*
 * Wraps one membership plan whose fields may all be null and derives a validity check and display
 * text.
 */
package com.garnonex.baize.data

import java.math.BigDecimal

data class AndroidBillingPlan(
    val planId: String? = null,
    val displayName: String? = null,
    val amountMinor: Long? = null,
    val currency: String? = null,
    val durationMonths: Int? = null,
    val productType: String? = null
) {
    /**
     * Requires a known plan id with a matching month count (quarterly needs 3), CNY, a non-blank
     * name and 1 to 100,000,000 minor units.
     */
    val valid: Boolean
        get() = planId in setOf("monthly", "quarterly", "yearly") &&
            !displayName.isNullOrBlank() &&
            amountMinor != null &&
            amountMinor in 1..100_000_000 &&
            currency == "CNY" &&
            durationMonths == mapOf(
                "monthly" to 1,
                "quarterly" to 3,
                "yearly" to 12
            )[planId] &&
            productType == "one_time_membership"

    /**
     * Scale 2 turns 12345 into ¥123.45; null gives an empty string.
     */
    val priceText: String
        get() = amountMinor?.let { "\u00a5${BigDecimal.valueOf(it, 2).toPlainString()}" }.orEmpty()

    val periodText: String
        get() = "${durationMonths ?: 0}个自然月"
}
