/*
 * Changes the password through an account operation bound to the current user and membership
 * scope. Cancellation is rethrown, and any other exception becomes the failure. On success it logs
 * out and leaves a message asking for sign-in with the new password. A failure that invalidates
 * the session also logs out; other failures clear loading and show the error. complete reports the
 * outcome in both branches.
 */
package com.garnonex.baize

import com.garnonex.baize.data.AccountOperation
import com.garnonex.baize.data.invalidatesSession
import java.util.concurrent.CancellationException

internal suspend fun BaizeViewModel.performPasswordUpdate(
    request: AccountOperation,
    complete: (Boolean) -> Unit,
    oldPassword: String,
    newPassword: String,
    confirmPassword: String
) {
    // A request that no longer matches the user or scope returns without touching state, and
    // complete is never called.
    if (!request.isCurrent(_state.value.user?.id, api.captureMembershipScope())) return
    _state.value = _state.value.copy(loading = true, error = null, authMessage = null)
    val failure = try {
        request.execute(
            currentUserId = { _state.value.user?.id },
            currentScope = api::captureMembershipScope,
            action = { scope -> api.updatePassword(oldPassword, newPassword, confirmPassword, scope) }
        )
        null
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        error
    }
    if (failure == null) {
        logout()
        // authMessage is set after logout, so it is written onto the logged-out state.
        _state.value = _state.value.copy(authMessage = "密码设置成功，请使用新密码登录")
        complete(true)
    } else {
        if (failure.invalidatesSession()) logout(failure.userMessage())
        else _state.value = _state.value.copy(loading = false, error = failure.userMessage())
        complete(false)
    }
}
