/*
 * Runs an account-profile update for the signed-in user and merges the returned profile into
 * view-model state. It takes a revision ticket for the user and membership scope. Before and after
 * the update call, it cancels if the user, scope or revision no longer match. Only a request that
 * still matches writes the profile and copies its display name and avatar fields onto the current
 * user.
 */
package com.garnonex.baize

import com.garnonex.baize.data.AccountProfile
import com.garnonex.baize.data.AccountProfileResponse
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.invalidatesSession
import java.util.concurrent.CancellationException

internal suspend fun BaizeViewModel.runAccountProfileRequest(
    expectedUserId: String?,
    requestScope: MembershipRequestScope,
    update: suspend (MembershipRequestScope) -> AccountProfileResponse
): AccountProfile {
    // A null expected user means no one is signed in, so the request is cancelled before anything
    // is sent.
    val userId = expectedUserId
        ?: throw CancellationException("账号已退出")
    check(_state.value.user?.id == userId && api.captureMembershipScope() == requestScope) {
        throw CancellationException("账号已切换")
    }
    // checkScope compares this ticket with the user and membership scope read at that moment.
    val ticket = profileRevision.begin(userId, requestScope)
    // Cancels when the signed-in account, membership scope or profile revision changed since the request began.
    fun checkScope() {
        check(profileRevision.isCurrent(ticket, _state.value.user?.id, api.captureMembershipScope())) {
            throw CancellationException("个人资料请求已更新")
        }
    }
    checkScope()
    val response = try {
        update(requestScope)
    } catch (error: Exception) {
        // The scope is rechecked before the session check, so a failure from a superseded request
        // cancels instead of logging out whichever account is now current.
        checkScope()
        if (error.invalidatesSession()) logout("登录状态已失效，请重新登录")
        throw error
    }
    checkScope()
    // The user is read again after the call, so the copy is based on the current state rather than
    // the state when the request began.
    val currentUser = _state.value.user
        ?: throw CancellationException("账号已退出")
    userReadRevision.invalidate()
    _state.value = _state.value.copy(
        accountProfile = response.profile,
        user = currentUser.copy(
            displayName = response.profile.displayName,
            avatarDataUrl = response.profile.avatarDataUrl,
            avatarStyle = response.profile.avatarStyle
        )
    )
    return response.profile
}
