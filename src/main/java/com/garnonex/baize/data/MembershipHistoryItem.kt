/*
 * Holds one history entry: only id is required, and each other string field defaults to null.
 */
package com.garnonex.baize.data

data class MembershipHistoryItem(
    val id: String,
    val provider: String? = null,
    val productName: String? = null,
    val planId: String? = null,
    val state: String? = null,
    val purchasedAt: String? = null,
    val expiresAt: String? = null,
    val refundedAt: String? = null,
    val transactionIdSuffix: String? = null
)
