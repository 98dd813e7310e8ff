/*
 * Keeps the identity page state for one account and sends status reads and verification writes to
 * the gateway, one request at a time. Every public call goes through run, which drops overlapping
 * calls, resets the error and notice and sets loading, runs the action through the account
 * operation, and publishes the result on the StateFlow. A write counts only after a fresh read
 * confirms it, and a minor-mode refresh follows. After a failed write, the previous identity is
 * restored and the stored status is read again.
 */
package com.garnonex.baize.data

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class IdentityController(
    private val gateway: IdentityGateway,
    private val userId: () -> String?,
    private val scope: () -> MembershipRequestScope,
    private val invalidateSession: () -> Unit,
) {
    /**
     * Built once from the user and scope at construction; isCurrent is later called with fresh
     * values from both suppliers.
     */
    private val account = AccountOperation(userId(), scope())
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(IdentityPageState())
    val state: StateFlow<IdentityPageState> = mutable.asStateFlow()

    suspend fun refresh() = run(false) { token, _ -> gateway.read(token) }

    /** Reads the status again each time the screen resumes; called while the screen is resumed. */
    suspend fun observeIdentity() = refresh()

    suspend fun refreshIdentity() = refresh()

    /**
     * Each check below throws inside the action, so a rejected input takes run's failure path: the
     * error is shown, confirmationRequired is set and a recovery read follows.
     */
    suspend fun verify(name: String, id: String, consent: Boolean, correction: Boolean) = run(true) { token, current ->
        if (!validIdentityInput(name, id)) throw ApiException(400, "", "identity_invalid_input")
        if (!consent) throw ApiException(400, "", "identity_consent_required")
        if (mutable.value.confirmationRequired) throw ApiException(409, "", "identity_in_progress")
        if (current == null || !current.available) throw ApiException(503, "", "identity_unavailable")
        // A correction is allowed only when the identity is already verified, and an initial
        // submission only when it is not; for example, verified false with correction true is
        // refused with 409.
        if (current.reviewRequired || correction != current.verified) {
            throw ApiException(409, "", "identity_in_progress")
        }
        val trimmedName = name.trim()
        val normalizedId = id.uppercase()
        val mode = if (correction) "correction" else "initial"
        val result = gateway.verify(trimmedName, normalizedId, consent, mode, token)
        if (!result.verified) throw IOException("Unconfirmed identity response")
        result
    }

    private suspend fun run(
        write: Boolean,
        action: suspend (MembershipRequestScope, IdentityStatus?) -> IdentityStatus,
    ) {
        // Drop the request if another one is already running.
        if (!mutex.tryLock()) return
        // Taken before the state is reset, so it can be handed to the action and restored after a
        // failed write.
        val previous = mutable.value.identity
        mutable.value = mutable.value.copy(
            loading = true,
            error = null,
            notice = null,
        )
        try {
            var status = account.execute(userId, scope) { action(it, previous) }
            if (write) {
                // A write only counts once the server reports it as verified.
                status = account.execute(userId, scope, gateway::read)
                if (!status.verified) throw IOException("Verification result is not yet confirmed")
            }
            // Loading stays true here; only the finally block clears it, and only if the account is
            // still current.
            mutable.value = IdentityPageState(
                identity = status,
                loading = true,
                notice = when {
                    !write -> null
                    status.reviewRequired -> "更正申请待复核，未成年模式继续生效。"
                    else -> "实名认证结果已更新"
                },
            )
            // For reads, the finally block still clears loading before returning.
            if (!write) return
            try {
                // A failure here does not undo the saved identity; it only adds an error, unless
                // the session must be invalidated.
                account.execute(userId, scope, gateway::refreshMinorMode)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                if (exception.invalidatesSession()) {
                    invalidateSession()
                    return
                }
                mutable.value = mutable.value.copy(
                    error = "实名结果已保存，未成年模式状态暂时无法确认，请联网后重新查看。",
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            // Rethrown as cancellation so no error state is written for an account that has
            // changed; the finally block then leaves loading untouched.
            if (!account.isCurrent(userId(), scope())) throw CancellationException("Account session changed")
            // With confirmationRequired true, later verify calls fail with 409 until a recovery
            // read clears the flag.
            mutable.value = IdentityPageState(
                identity = if (write) previous else null,
                loading = true,
                error = exception.identityErrorMessage(),
                confirmationRequired = write,
            )
            if (exception.invalidatesSession()) {
                invalidateSession()
                return
            }
            // A failed read leaves the identity null with only the error shown.
            if (!write) return
            // After a failed write, try to learn the status the server actually stored.
            try {
                val recovered = account.execute(userId, scope, gateway::read)
                mutable.value = mutable.value.copy(identity = recovered, confirmationRequired = false)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (secondary: Exception) {
                // If the recovery read fails, confirmationRequired stays true and the previous
                // identity remains.
                if (secondary.invalidatesSession()) invalidateSession()
            }
        } finally {
            // The mutex is released even after an account switch, but loading is left untouched for a
            // state that no longer belongs to the account.
            if (account.isCurrent(userId(), scope())) mutable.value = mutable.value.copy(loading = false)
            // Unlocked on every exit path, including returns and rethrown cancellations, so the
            // next request is not dropped forever.
            mutex.unlock()
        }
    }
}
