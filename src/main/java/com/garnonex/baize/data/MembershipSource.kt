/*
 * Holds optional membership fields from one provider, each defaulting to null.
 */
package com.garnonex.baize.data

data class MembershipSource(
    val provider: String? = null,
    val planId: String? = null,
    val productType: String? = null,
    val state: String? = null,
    val accessUntil: String? = null,
    val autoRenew: Boolean? = null,
)
