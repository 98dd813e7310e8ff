package com.garnonex.baize

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.garnonex.baize.data.AccountRequestRevision
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.ConfirmedSpiritCheckIn
import com.garnonex.baize.data.DeviceIntimacyRequest
import com.garnonex.baize.data.Membership
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.MembershipResponse
import com.garnonex.baize.data.acceptUserSnapshot
import com.garnonex.baize.data.forDevice
import com.garnonex.baize.data.invalidatesSession
import com.garnonex.baize.data.observeMembershipExpiration
import com.garnonex.baize.data.retainingNewerMembership
import com.garnonex.baize.data.withExpiredMembership
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class BaizeViewModel(application: Application) : AndroidViewModel(application) {
    val api = BaizeApi(application.applicationContext)

    private val _state = MutableStateFlow(AppState(isLoading = true))
    private val userReadRevision = AccountRequestRevision()
    private val membershipReadRevision = AccountRequestRevision()
    private var confirmedCheckIn: ConfirmedSpiritCheckIn? = null
    private var homeLoadGeneration = 0

    suspend fun refreshCurrentUser() {
        val currentUserId = _state.value.user?.id ?: return
        val scope = api.captureMembershipScope()
        val originDeviceId = _state.value.selectedDevice?.id
        val intimacyRequest = DeviceIntimacyRequest(currentUserId, originDeviceId, scope, homeLoadGeneration)
        val readTicket = userReadRevision.begin(currentUserId, scope)
        try {
            val refreshedUser = api.me(scope, originDeviceId)
            // The account, selected device, membership scope or home load generation may have
            // changed while api.me was in flight; a stale response is dropped rather than applied
            // to whatever is current now.
            if (!intimacyRequest.isCurrent(
                    currentAccountId = _state.value.user?.id,
                    selectedDeviceId = _state.value.selectedDevice?.id,
                    currentMembershipScope = api.captureMembershipScope(),
                    currentGeneration = homeLoadGeneration
                )
            ) return
            var userWithConfirmedIntraday =
                refreshedUser
                    .copy(intimacy = refreshedUser.intimacy.forDevice(originDeviceId))
                    .retainingNewerMembership(_state.value.user)
            // A confirmed check-in is reapplied on top of the server snapshot, so intraday
            // progress the server has not yet reflected is not lost.
            confirmedCheckIn?.applying(userWithConfirmedIntraday, scope, Instant.now())?.let {
                userWithConfirmedIntraday = it
            }
            // The user-read ticket is checked against the current user and scope, and against the
            // membership read revision, so this snapshot does not overwrite a membership written
            // by a later read.
            if (
                !userReadRevision.acceptUserSnapshot(
                    readTicket = readTicket,
                    currentUserId = _state.value.user?.id,
                    currentScope = api.captureMembershipScope(),
                    candidate = userWithConfirmedIntraday,
                    membershipRevision = membershipReadRevision
                )
            ) return
            _state.value = _state.value.copy(
                user = userWithConfirmedIntraday.withExpiredMembership(Instant.now())
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure from a superseded read is ignored, so an old request can never log out an
            // account that has since changed.
            if (!userReadRevision.isCurrent(readTicket, _state.value.user?.id, api.captureMembershipScope())) return
            if (error.invalidatesSession()) {
                logout("登录状态已失效，请重新登录")
            }
        }
    }

    suspend fun synchronizeForegroundMembership() {
        fun isCurrentAccount(userId: String, accountScope: MembershipRequestScope): Boolean =
            _state.value.user?.id == userId && api.captureMembershipScope() == accountScope

        // Marks the current user's membership as expired; when an expected membership is
        // given, only if the stored one still matches it. Returns whether the state changed.
        fun expireSnapshot(
            userId: String,
            accountScope: MembershipRequestScope,
            expectedMembership: Membership? = null
        ): Boolean {
            if (!isCurrentAccount(userId, accountScope)) return false
            val user = _state.value.user ?: return false
            // The expiration callback carries the membership it saw; if the stored membership has
            // changed since, it is left alone.
            if (expectedMembership != null && user.membership != expectedMembership) return false
            val expiredUser = user.withExpiredMembership(Instant.now())
            // An unchanged result means nothing was expired, so the caller does not trigger
            // another refresh.
            if (expiredUser == user) return false
            _state.value = _state.value.copy(user = expiredUser)
            return true
        }

        val currentUserId = _state.value.user?.id ?: return
        val accountScope = api.captureMembershipScope()
        // Expires a stale membership at once, before the network refresh finishes.
        expireSnapshot(currentUserId, accountScope)
        // The refresh and the expiration watcher run as children of this scope, so this call
        // suspends until both end or the caller is cancelled.
        coroutineScope {
            launch { refreshAccountMembership(currentUserId, accountScope) }
            _state.map { it.user?.membership }.observeMembershipExpiration { expiredMembership ->
                if (expireSnapshot(currentUserId, accountScope, expiredMembership)) {
                    // Each observed expiration that actually changes state triggers a fresh
                    // membership read for the same account and scope.
                    launch { refreshAccountMembership(currentUserId, accountScope) }
                }
            }
        }
    }

    suspend fun loadMembership(): MembershipResponse =
        updateMembership { scope -> api.membership(scope) }

    suspend fun refreshMembership(): MembershipResponse =
        updateMembership(capturesCurrentAccount = true) { scope -> api.refreshMembership(scope) }

    suspend fun redeemMembership(
        code: String,
        expectedUserId: String? = null,
        requestScope: MembershipRequestScope? = null
    ): MembershipResponse {
        // Redemption is refused with an error unless billing info says legacy redeem is available;
        // a null billing state counts as unavailable.
        check(_state.value.membershipBilling?.legacyRedeemAvailable == true) {
            "硬件赠送会员兑换暂未开放，请稍后再试。"
        }
        return updateMembership(
            expectedUserId = expectedUserId,
            expectedRequestScope = requestScope,
            capturesCurrentAccount = true
        ) { scope ->
            api.redeemMembership(code, scope)
        }
    }

}
