/*
 * Pairs an optional list of history items with an optional cursor string.
 */
package com.garnonex.baize.data

data class MembershipHistoryPage(
    val items: List<MembershipHistoryItem>? = null,
    val nextCursor: String? = null
)
