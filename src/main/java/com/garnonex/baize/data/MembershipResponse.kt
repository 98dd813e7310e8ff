/*
 * Carries a required membership; alreadyRedeemed defaults to false and every other field to null.
 */
package com.garnonex.baize.data

data class MembershipResponse(
    val membership: Membership,
    val alreadyRedeemed: Boolean = false,
    val billing: BillingCapabilities? = null,
    val serverTime: String? = null,
    val syncId: String? = null,
    val status: String? = null
)
