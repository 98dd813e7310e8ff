/*
 * Pairs a billing plan with its catalog revision, which may be null.
 */
package com.garnonex.baize.data

data class CheckoutQuote(
    val catalogRevision: String?,
    val plan: AndroidBillingPlan,
)
