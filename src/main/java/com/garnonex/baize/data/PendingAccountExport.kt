/*
 * Returns the held raw export text only while its account operation is current for the given user
 * and scope.
 */
package com.garnonex.baize.data

internal data class PendingAccountExport(
    val account: AccountOperation,
    private val raw: String,
) {
    fun dataFor(userId: String?, scope: MembershipRequestScope): String? =
        if (account.isCurrent(userId, scope)) raw else null
}
