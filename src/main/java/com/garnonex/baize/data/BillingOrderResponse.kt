/*
 * Pairs a billing order with a membership that may be absent.
 */
package com.garnonex.baize.data

data class BillingOrderResponse(val order: BillingOrder, val membership: Membership? = null)
