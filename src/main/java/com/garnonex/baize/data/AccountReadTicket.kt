/*
 * Records which user, scope and revision an account read started under.
 */
package com.garnonex.baize.data

data class AccountReadTicket(
    val userId: String,
    val scope: MembershipRequestScope,
    val revision: Long,
)
