/*
 * Wraps a non-null list of redemption records in one object.
 */
package com.garnonex.baize.data

data class MembershipRedemptionList(
    val items: List<MembershipRedemption>
)
