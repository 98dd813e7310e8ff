/*
 * Runs an account deletion as a suspend function of a coroutine scope. It does nothing unless the
 * request is still current for the signed-in user id and the captured membership scope. Otherwise
 * it sets loading and executes the deletion. It then logs out on success or on a
 * session-invalidating failure, shows the error for any other failure, and reports the outcome
 * through done.
 */
package com.garnonex.baize

import com.garnonex.baize.data.AccountOperation
import com.garnonex.baize.data.invalidatesSession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

internal class AccountDeletion(
    private val request: AccountOperation,
    private val model: BaizeViewModel,
    private val done: (Boolean) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!request.isCurrent(
                model._state.value.user?.id,
                model.api.captureMembershipScope()
            )
        ) {
            // A stale request returns here without changing state and without calling done.
            return
        }
        model._state.value = model._state.value.copy(loading = true, error = null)
        val failure = try {
            request.execute(
                { model._state.value.user?.id },
                model.api::captureMembershipScope,
                model.api::deleteAccount
            )
            null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (caught: Exception) {
            caught
        }
        if (failure == null) {
            model.logout()
            done(true)
            return
        }
        if (failure.invalidatesSession()) {
            model.logout(failure.userMessage())
        } else {
            model._state.value = model._state.value.copy(loading = false, error = failure.userMessage())
        }
        done(false)
    }
}
