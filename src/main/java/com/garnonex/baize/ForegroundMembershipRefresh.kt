/*
 * Refreshes the current user only while the account and request scope still belong to the current
 * account.
 */
package com.garnonex.baize

import com.garnonex.baize.data.MembershipRequestScope

/** 仅当账号与请求范围仍为当前账号时刷新用户信息。 */
private suspend fun BaizeViewModel.refreshForegroundMembership(accountId: String, requestScope: MembershipRequestScope) {
    if (isCurrentAccount(accountId, requestScope)) refreshCurrentUser()
}
