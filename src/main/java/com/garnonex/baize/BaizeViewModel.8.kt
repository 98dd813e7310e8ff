package com.garnonex.baize

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnonex.baize.data.AccountOperation
import com.garnonex.baize.data.AccountRequestRevision
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.ConfirmedSpiritCheckIn
import com.garnonex.baize.data.NewUserTaskTicket
import com.garnonex.baize.data.checkInConfirmedDay
import com.garnonex.baize.data.confirmedPower
import com.garnonex.baize.data.invalidatesSession
import com.garnonex.baize.data.spiritCheckInMessage
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class BaizeViewModel(application: Application) : AndroidViewModel(application) {
    private var confirmedCheckIn: ConfirmedSpiritCheckIn? = null
    private var newUserTaskGeneration = 0L
    private val api: BaizeApi
    private val _state = MutableStateFlow(AppState())
    private val userReadRevision: AccountRequestRevision
    private val inventoryRevision: AccountRequestRevision

    // A new-user task result only applies while account, membership scope, device and generation are unchanged.
    private fun isNewUserTaskCurrent(ticket: NewUserTaskTicket): Boolean =
        ticket.isCurrent(
            _state.value.user?.id,
            api.captureMembershipScope(),
            _state.value.selectedDevice?.id,
            newUserTaskGeneration,
        )

    fun checkInSpiritPower(): Job = viewModelScope.launch {
        val accountId = _state.value.user?.id ?: return@launch
        // Ignores repeat taps while a check-in is running or already done today.
        if (_state.value.isCheckingInSpiritPower) return@launch
        val spiritPower = _state.value.user?.spiritPower ?: _state.value.user?.energy
        if (spiritPower?.checkedInToday == true) return@launch
        // Captures the account and membership scope at the start so later results can be checked
        // against them.
        val accountOperation = AccountOperation(accountId, getApi().captureMembershipScope())
        _state.value = _state.value.copy(isCheckingInSpiritPower = true)
        try {
            // The start and completion instants bracket the request. Both are passed on to derive
            // the confirmed power and day.
            val checkInStartedAt = Instant.now()
            val response = accountOperation.execute({ _state.value.user?.id }, getApi()::captureMembershipScope, getApi()::checkInSpiritPower)
            // Either flag counts as confirmation. A response with neither is turned into an error
            // so it reaches the normal error handling below.
            if (response.spiritPower.checkedInToday != true && response.alreadyCheckedIn != true) {
                throw IllegalStateException("签到状态暂未确认，请重试。")
            }
            val checkInCompletedAt = Instant.now()
            val power = confirmedPower(response, checkInCompletedAt, checkInStartedAt)
            confirmedCheckIn = ConfirmedSpiritCheckIn(
                request = accountOperation,
                confirmedDay = checkInConfirmedDay(response, checkInStartedAt),
                boundaryHour = power.productDayBoundaryHour ?: 4,
            )
            userReadRevision.invalidate()
            val message = spiritCheckInMessage(response)
            _state.value = _state.value.copy(
                user = _state.value.user?.copy(spiritPower = power),
                message = message,
                errorMessage = null,
                isCheckingInSpiritPower = false,
            )
            refreshCurrentUser()
            // refreshCurrentUser may change the signed-in user. Inventory is loaded only if the
            // account and scope captured at the start still match.
            if (accountOperation.isCurrent(_state.value.user?.id, getApi().captureMembershipScope())) {
                loadSpiritPowerItems()
            }
        } catch (cancellation: CancellationException) {
            // A cancelled check-in clears the busy flag only if the same account and membership
            // scope are still active. Otherwise the flag belongs to whatever state replaced it.
            // The cancellation is then rethrown.
            if (accountOperation.isCurrent(_state.value.user?.id, getApi().captureMembershipScope())) {
                _state.value = _state.value.copy(isCheckingInSpiritPower = false)
            }
            throw cancellation
        } catch (error: Exception) {
            // Errors from an operation that is no longer current are dropped silently.
            if (accountOperation.isCurrent(_state.value.user?.id, getApi().captureMembershipScope())) {
                if (invalidatesSession(error)) {
                    logout(userMessage(error))
                } else {
                    _state.value = _state.value.copy(message = userMessage(error), isCheckingInSpiritPower = false)
                }
            }
        }
    }

    fun loadSpiritPowerItems(): Job = viewModelScope.launch {
        val accountId = _state.value.user?.id ?: return@launch
        val startedScope = getApi().captureMembershipScope()
        // Starts a new inventory request revision. Results from any older request then fail the
        // isCurrent check below.
        val request = inventoryRevision.begin(accountId, startedScope)
        _state.value = _state.value.copy(inventoryErrorMessage = null)
        try {
            val inventory = getApi().spiritPowerItems(startedScope)
            // Applies the inventory only if this request is still current for the same account and
            // scope.
            if (inventoryRevision.isCurrent(request, _state.value.user?.id, getApi().captureMembershipScope())) {
                _state.value = _state.value.copy(inventory = inventory, inventoryErrorMessage = null)
            }
        } catch (error: CancellationException) {
            // Rethrown so cancellation is never shown as an inventory error.
            throw error
        } catch (error: Exception) {
            if (inventoryRevision.isCurrent(request, _state.value.user?.id, getApi().captureMembershipScope())) {
                if (invalidatesSession(error)) {
                    logout("登录状态已失效，请重新登录")
                } else {
                    _state.value = _state.value.copy(
                        inventoryErrorMessage = userMessage(error),
                    )
                }
            }
        }
    }

}
