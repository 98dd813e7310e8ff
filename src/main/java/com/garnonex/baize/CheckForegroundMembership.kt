/*
 * Refreshes the current user only when the model reports that accountId, under the given
 * membership scope, is the current account.
 */
package com.garnonex.baize

import com.garnonex.baize.data.MembershipRequestScope

internal suspend fun BaizeViewModel.checkForegroundMembership(
    accountId: String,
    scope: MembershipRequestScope,
) {
    val shouldRefresh =
        SynchronizeForegroundMembershipHelper.isCurrentAccount(this, accountId, scope)
    if (!shouldRefresh) return

    this.refreshCurrentUser()
}

/**
 * Delegates straight to the model's isCurrentAccount check.
 */
private object SynchronizeForegroundMembershipHelper {
    fun isCurrentAccount(model: BaizeViewModel, accountId: String, scope: MembershipRequestScope): Boolean =
        model.isCurrentAccount(accountId, scope)
}
