/*
 * Carries the checkout screen's state and derives whether checkout is blocked.
 */
package com.garnonex.baize.data

data class AndroidCheckoutState(
    val catalog: AndroidBillingCatalog? = null,
    val loading: Boolean = false,
    val recovered: Boolean = false,
    val orders: List<BillingOrder> = emptyList(),
    val unresolvedAttempt: Boolean = false,
    val notice: String? = null,
    val error: String? = null,
    val checkoutOrderId: String? = null
) {
    /**
     * Blocks while loading, before recovery, with an unresolved attempt, or if any order needs
     * review or is non-terminal but not pending.
     */
    val blocking: Boolean
        get() = loading || !recovered || unresolvedAttempt || orders.any { order ->
            order.needsReview || (!order.terminal && order.state != "pending")
        }
}
