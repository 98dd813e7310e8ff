/*
 * Models one billing order with every field defaulting to null. The terminal and needsReview flags
 * are derived from the state string. safeCopy and toString keep the payment request out of stored
 * copies and printed output.
 */
package com.garnonex.baize.data

data class BillingOrder(
    val orderId: String? = null,
    val provider: String? = null,
    val planId: String? = null,
    val productName: String? = null,
    val state: String? = null,
    val amountMinor: Long? = null,
    val currency: String? = null,
    val durationMonths: Int? = null,
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val paidAt: String? = null,
    val accessUntil: String? = null,
    val refundedAt: String? = null,
    val paymentRequest: BillingPaymentRequest? = null,
    val entitlementSynced: Boolean? = null,
    val entitlementVersion: Long? = null,
) {
    /**
     * A null or unrecognised state yields false, so such an order is treated as still open.
     */
    val terminal: Boolean get() = state in setOf("paid", "closed", "refunded", "partially_refunded", "review_required")
    /**
     * Both states here are also terminal, so an order needing review is always finished.
     */
    val needsReview: Boolean get() = state in setOf("partially_refunded", "review_required")

    // Copy without the payment request, safe to keep around after checkout
    fun safeCopy(): BillingOrder = copy(paymentRequest = null)
    /**
     * Overrides the generated data class toString so that only state is printed.
     */
    override fun toString(): String = "BillingOrder(state=$state, payload=redacted)"
}
