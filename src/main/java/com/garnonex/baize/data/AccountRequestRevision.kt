package com.garnonex.baize.data

/** Supersession gate for account reads: each new read or invalidation makes older tickets stale. */
class AccountRequestRevision {
    /**
     * Not synchronized; callers must serialize access.
     */
    private var revision = 0L

    fun begin(userId: String, scope: MembershipRequestScope): AccountReadTicket {
        revision += 1L
        return AccountReadTicket(userId, scope, revision)
    }

    /**
     * Bumps without issuing a ticket, so every outstanding ticket goes stale.
     */
    fun invalidate() {
        revision += 1L
    }

    fun isCurrent(
        ticket: AccountReadTicket,
        userId: String?,
        scope: MembershipRequestScope,
    ): Boolean {
        // All three must match; a null userId never equals a ticket's userId.
        return ticket.revision == revision &&
            ticket.userId == userId &&
            ticket.scope == scope
    }
}
