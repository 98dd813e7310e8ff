package com.garnonex.baize

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garnonex.baize.data.AccountProfile
import com.garnonex.baize.data.AccountProfileResponse
import com.garnonex.baize.data.AccountRequestRevision
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.MembershipResponse
import com.garnonex.baize.data.NewUserTaskProgress
import com.garnonex.baize.data.NewUserTaskTicket
import com.garnonex.baize.data.SessionStore
import com.garnonex.baize.data.invalidatesSession
import com.garnonex.baize.data.isOlderThan
import com.garnonex.baize.data.newUserTaskProgress
import com.garnonex.baize.data.withExpiredMembership
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class BaizeViewModel(application: Application) : AndroidViewModel(application) {
    private var newUserTaskGeneration = 0L
    private val store = SessionStore(application.applicationContext)
    val api = BaizeApi(store)
    private val _state = MutableStateFlow(AppState())
    private val userReadRevision = AccountRequestRevision()
    private val membershipReadRevision = AccountRequestRevision()

    private suspend fun updateMembership(
        expectedUserId: String? = _state.value.user?.id,
        requestScope: MembershipRequestScope = api.captureMembershipScope(),
        isWrite: Boolean = false,
        operation: suspend (MembershipRequestScope) -> MembershipResponse
    ): MembershipResponse {
        val operationScope = requestScope
        if (expectedUserId == null) error("请先登录")
        fun AppState.sameRequestIdentity() =
            user?.id == expectedUserId &&
                store.token == operationScope.token &&
                store.baseUrl == operationScope.baseUrl
        // Checked before sending and again after the response, because logout or a token or server
        // change can happen while the request is suspended.
        if (!_state.value.sameRequestIdentity()) throw CancellationException("账号已切换")
        val ticket = if (isWrite) null else membershipReadRevision.begin(expectedUserId, requestScope)
        // A failed read that has already been superseded is rethrown without touching the session.
        fun discardRequest(error: Exception): Nothing {
            if (ticket != null && !membershipReadRevision.isCurrent(
                    ticket,
                    _state.value.user?.id,
                    api.captureMembershipScope()
                )
            ) throw error
            if (_state.value.sameRequestIdentity() && error.invalidatesSession()) logout("登录状态已失效，请重新登录")
            throw error
        }
        // Any failure from the operation goes through discardRequest, which never returns; a
        // 401-style error only logs out if it is still the current request for the same identity.
        val response = try {
            val currentResponse = operation(requestScope)
            currentResponse.copy(
                membership = currentResponse.membership.withExpiredMembership(Instant.now())
            )
        } catch (error: Exception) {
            discardRequest(error)
        }
        if (!_state.value.sameRequestIdentity()) throw CancellationException("账号已切换")
        // Reads carry a revision ticket; if a write or a newer read started since, this response
        // is dropped so an older projection cannot overwrite a newer one.
        if (ticket != null &&
            !membershipReadRevision.isCurrent(ticket, _state.value.user?.id, api.captureMembershipScope())
        ) throw CancellationException("会员权益已更新，忽略旧读取")
        // A completed write makes every read still in flight stale, so their later responses fail
        // the ticket check above.
        if (isWrite) membershipReadRevision.invalidate()
        val user = _state.value.user ?: throw CancellationException("账号已退出")
        // Even a current response is rejected when its membership is older than what the user
        // already holds, guarding against out-of-order server snapshots.
        if (response.membership.isOlderThan(user.membership)) {
            throw CancellationException("会员权益版本已更新，忽略旧投影")
        }
        val consumptionExempt = response.membership.consumptionExempt
        // Membership changes the exemption flags on spiritPower and energy, so any user read in
        // flight must not overwrite them with pre-write values.
        userReadRevision.invalidate()
        _state.value = _state.value.copy(
            user = user.copy(
                spiritPower = user.spiritPower?.copy(consumptionExempt = consumptionExempt),
                energy = user.energy?.copy(consumptionExempt = consumptionExempt),
                membership = response.membership
            ),
            membershipBilling = response.billing ?: _state.value.membershipBilling
        )
        return response
    }

    suspend fun loadAccountProfile(): AccountProfile =
        updateAccountProfile { api.profile(it) }

    suspend fun saveAccountProfile(
        displayName: String?,
        avatarStyle: String?,
        avatarDataUrl: String?,
        expectedUserId: String?,
        requestScope: MembershipRequestScope
    ): AccountProfile =
        updateAccountProfile(expectedUserId, requestScope) {
            api.updateProfile(displayName, avatarStyle, avatarDataUrl, it)
        }

    private suspend fun updateAccountProfile(
        expectedUserId: String? = _state.value.user?.id,
        requestScope: MembershipRequestScope = api.captureMembershipScope(),
        operation: suspend (MembershipRequestScope) -> AccountProfileResponse
    ): AccountProfile = withContext(Dispatchers.Main.immediate) {
        if (expectedUserId.isNullOrBlank()) error("请先登录")
        fun AppState.sameRequestIdentity() =
            user?.id == expectedUserId &&
                store.token == requestScope.token &&
                store.baseUrl == requestScope.baseUrl
        if (!_state.value.sameRequestIdentity()) throw CancellationException("账号已切换")
        val response = try {
            operation(requestScope)
        } catch (error: Exception) {
            if (_state.value.sameRequestIdentity() && error.invalidatesSession()) {
                logout("登录状态已失效，请重新登录")
            }
            throw error
        }
        if (!_state.value.sameRequestIdentity()) throw CancellationException("账号已切换")
        // result is set inside the update lambda, which may retry; it stays null only if the
        // lambda never ran, which becomes the retry error.
        var result: AccountProfile? = null
        _state.update { current ->
            result = response.profile
            // If the user logged out meanwhile, current.user is null and the profile is dropped
            // while the fetched profile is still returned.
            current.copy(user = current.user?.copy(profile = response.profile))
        }
        result ?: error("账号资料已更新，请重试")
    }

    suspend fun refreshNewUserTaskProgress() {
        // A response only applies while no newer refresh, account or device change has happened.
        fun isCurrent(ticket: NewUserTaskTicket) =
            ticket.generation == newUserTaskGeneration &&
                ticket.userId == _state.value.user?.id &&
                ticket.deviceId == _state.value.selectedDevice?.id &&
                ticket.scope == api.captureMembershipScope()
        val currentUser = _state.value.user ?: return
        val userId = currentUser.id ?: return
        val deviceId = _state.value.selectedDevice?.id ?: return
        // Incrementing the generation invalidates every earlier refresh, so only the latest call
        // may write progress or log out.
        val ticket = NewUserTaskTicket(
            userId, api.captureMembershipScope(), deviceId, ++newUserTaskGeneration
        )
        // The loading placeholder is written unconditionally, replacing any older progress for
        // another user or device.
        _state.value = _state.value.copy(newUserTaskProgress = NewUserTaskProgress(
            userId = userId, deviceId = deviceId, isLoading = true
        ))
        try {
            val progress = api.newUserTaskProgress(userId, deviceId, ticket.scope)
            if (isCurrent(ticket)) _state.value = _state.value.copy(newUserTaskProgress = progress)
        } catch (error: CancellationException) {
            if (isCurrent(ticket)) {
                _state.value = _state.value.copy(newUserTaskProgress = NewUserTaskProgress(
                    userId = userId,
                    deviceId = deviceId,
                    errorMessage = "任务进度同步已中断，请重试。"
                ))
            }
            throw error
        } catch (error: Exception) {
            if (isCurrent(ticket)) {
                // Session-invalidating errors log out instead of showing a task error, and only
                // for the current ticket, so a stale reply cannot end a newer session.
                if (error.invalidatesSession()) logout(error.userMessage()) else {
                    _state.value = _state.value.copy(newUserTaskProgress = NewUserTaskProgress(
                        userId = userId,
                        deviceId = deviceId,
                        errorMessage = error.userMessage()
                    ))
                }
            }
        }
    }

}
