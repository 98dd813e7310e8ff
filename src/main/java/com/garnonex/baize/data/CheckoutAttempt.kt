/*
 * One checkout try, keyed by idempotency key; orderId defaults to null.
 */
package com.garnonex.baize.data

data class CheckoutAttempt(
    val idempotencyKey: String,
    val provider: String,
    val planId: String,
    val catalogRevision: String,
    val orderId: String? = null,
)
