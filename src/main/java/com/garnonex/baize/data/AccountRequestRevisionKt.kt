/*
 * Accepts a fetched user snapshot only if its ticket is current and ids match; a snapshot carrying
 * membership makes pending membership reads stale.
 */
@file:JvmName("AccountRequestRevisionKt")

package com.garnonex.baize.data

fun AccountRequestRevision.acceptUserSnapshot(
    ticket: AccountReadTicket,
    userId: String?,
    scope: MembershipRequestScope,
    snapshot: BaizeUser,
    membershipReads: AccountRequestRevision,
): Boolean {
    if (!isCurrent(ticket, userId, scope) || snapshot.id != userId) return false
    if (snapshot.membership != null) membershipReads.invalidate()
    return true
}
