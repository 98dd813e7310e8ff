/*
 * Holds one page of billing orders and an optional cursor for the next page.
 */
package com.garnonex.baize.data

data class BillingOrderPage(
    val items: List<BillingOrder>? = null,
    val nextCursor: String? = null,
)
