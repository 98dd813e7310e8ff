/*
 * Runs a minor-mode settings screen: it reads, enables and disables the mode through the gateway
 * and publishes the result as a page state flow. Every operation goes through run, which skips a
 * call while another holds the mutex, hands the action the last shown mode, and executes it
 * through the AccountOperation bound to the user and scope captured at construction. Enable and
 * disable check the PINs and the current mode locally before calling the gateway, then reject any
 * response whose revision did not advance.
 */
package com.garnonex.baize.data

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class MinorModeController(
    private val gateway: MinorModeGateway,
    private val userId: () -> String?,
    private val scope: () -> MembershipRequestScope,
    private val invalidateSession: () -> Unit,
) {
    /**
     * The user and scope are read once here; the failure path and the clearing of the loading flag
     * compare them with the live values through account.isCurrent.
     */
    private val account = AccountOperation(userId(), scope())
    private val mutex = Mutex()
    private val mutable = MutableStateFlow(MinorModePageState())
    val state: StateFlow<MinorModePageState> = mutable.asStateFlow()

    suspend fun refresh() = run(write = false) { s, _ -> gateway.read(s) }

    /** Reads the mode again each time the screen resumes; called while the screen is resumed. */
    suspend fun keepControllerSynced() = refresh()
    suspend fun enable(pin: String, confirmation: String) = run(write = true) { s, current ->
        if (!validMinorModePin(pin) || !validMinorModePin(confirmation)) throw ApiException(400, "", "minor_mode_pin_invalid")
        if (pin != confirmation) throw ApiException(400, "", "minor_mode_pin_mismatch")
        val base = current ?: throw IOException("State unavailable")
        if (base.enabled) throw ApiException(409, "", "minor_mode_conflict")
        gateway.enable(pin, confirmation, base.revision, s).also {
            // With base revision 4, a reply must be enabled, block purchases and carry revision 5
            // or more; anything else is thrown and handled as a failed write.
            if (!it.enabled || !it.purchasesBlocked || it.revision <= base.revision) throw IOException("Unexpected mode response")
        }
    }

    suspend fun disable(pin: String) = run(write = true) { s, current ->
        if (!validMinorModePin(pin)) throw ApiException(400, "", "minor_mode_pin_invalid")
        val base = current ?: throw IOException("State unavailable")
        // Identity enforcement is checked before the enabled flag, so it yields 403 even when the
        // mode is already off.
        if (base.identityEnforced) throw ApiException(403, "", "minor_mode_identity_enforced")
        if (!base.enabled) throw ApiException(409, "", "minor_mode_conflict")
        gateway.disable(pin, base.revision, s).also {
            if (!it.permitsNewPurchase || it.revision <= base.revision) throw IOException("Unexpected mode response")
        }
    }

    // Runs one mode operation at a time; a call made while another is running is ignored.
    private suspend fun run(
        write: Boolean,
        action: suspend (MembershipRequestScope, MinorMode?) -> MinorMode,
    ) {
        if (!mutex.tryLock()) return
        // The mode is captured before the state is changed, so the action validates against what
        // the screen last showed.
        val current = mutable.value.mode
        mutable.value = mutable.value.copy(loading = true, error = null, notice = null)
        try {
            try {
                val next = account.execute(userId, scope) { requestScope -> action(requestScope, current) }
                // This replaces the whole state, dropping any earlier error; loading stays true
                // until the finally block clears it.
                mutable.value = MinorModePageState(
                    mode = next,
                    loading = true,
                    notice = if (write) {
                        if (next.enabled) "未成年人模式已开启" else "未成年人模式已关闭"
                    } else null,
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than shown as an error, and the finally block
                // still releases the mutex.
                throw e
            } catch (e: Exception) {
                // After an account switch no error is shown for the old session, and the loading
                // flag is left as it is.
                if (!account.isCurrent(userId(), scope())) throw CancellationException("Account session changed")
                mutable.value = MinorModePageState(
                    loading = true,
                    error = e.minorModeErrorMessage(),
                )
                // An error that ends the session skips the recovery read.
                if (e.invalidatesSession()) invalidateSession()
                else if (write) {
                    // A failed change may still have reached the server, so reload the current mode.
                    try {
                        val recovered = account.execute(userId, scope, gateway::read)
                        mutable.value = mutable.value.copy(mode = recovered)
                    } catch (recovery: CancellationException) {
                        throw recovery
                    } catch (recovery: Exception) {
                        if (recovery.invalidatesSession()) invalidateSession()
                    }
                }
            }
        } finally {
            if (account.isCurrent(userId(), scope())) {
                mutable.value = mutable.value.copy(loading = false)
            }
            // Unlocking in finally keeps later calls from being ignored for good after a failure.
            mutex.unlock()
        }
    }
}
