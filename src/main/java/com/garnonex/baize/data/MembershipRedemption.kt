package com.garnonex.baize.data

/** One row of the redeem-code history. */
data class MembershipRedemption(
    val id: String,
    val months: Int,
    val redeemedAt: String,
    val previousExpiresAt: String? = null,
    val resultingExpiresAt: String,
    val codeSuffix: String? = null
)
