/*
 * Fetches identity status and, only when it is verified, minor-mode status through an
 * AccountOperation built from the user and scope read at construction, then publishes the outcome
 * as state. Each refresh resets state to loading and rejects the 14_17 age band unless minor mode
 * both enforces identity and blocks purchases. A changed session becomes a cancellation, and the
 * mutex, taken with tryLock, makes overlapping refreshes return at once. Other failures become an
 * error message, and session-invalidating ones also call invalidateSession.
 */
package com.garnonex.baize.data

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/** Runs the identity and minor-mode checks as one operation bound to the current account session. */
class IdentityLoginController(
  private val gateway: IdentityLoginGateway,
  private val userId: () -> String?,
  private val scope: () -> MembershipRequestScope,
  private val invalidateSession: () -> Unit,
) {
  private val account = AccountOperation(userId(), scope())
  private val mutex = Mutex()
  private val mutable = MutableStateFlow(IdentityLoginState())
  val state: StateFlow<IdentityLoginState> = mutable.asStateFlow()

  suspend fun refresh() {
    // A refresh already in progress is not repeated.
    if (!mutex.tryLock()) return
    // Defaults have loading true and no identity, so earlier results vanish while this runs.
    mutable.value = IdentityLoginState()
    try {
      val identity = account.execute(userId, scope, gateway::identity)
      val minor = if (identity.verified) account.execute(userId, scope, gateway::minorMode) else null
      // E.g. ageBand 14_17 with purchasesBlocked false throws here and ends in the error branch
      // below.
      if (identity.ageBand == "14_17" &&
        (minor == null || !minor.identityEnforced || !minor.purchasesBlocked)
      ) {
        throw IOException("Minor protection is not confirmed")
      }
      if (!account.isCurrent(userId(), scope())) {
        throw CancellationException("Account session changed")
      }
      mutable.value = IdentityLoginState(identity = identity, minorMode = minor, loading = false)
    } catch (e: CancellationException) {
      // Rethrown so a cancellation sets no error and never calls invalidateSession.
      throw e
    } catch (e: Exception) {
      if (!account.isCurrent(userId(), scope())) {
        throw CancellationException("Account session changed")
      }
      mutable.value = IdentityLoginState(
        loading = false,
        error = if (e.invalidatesSession()) "登录状态已失效，请重新登录。" else "请联网后重试。已有认证结果不会被清除，无需重新提交证件。",
      )
      if (e.invalidatesSession()) {
        invalidateSession()
      }
    } finally {
      // After a session change, loading is left true.
      if (account.isCurrent(userId(), scope()) && mutable.value.loading) {
        mutable.value = mutable.value.copy(loading = false)
      }
      mutex.unlock()
    }
  }
}
