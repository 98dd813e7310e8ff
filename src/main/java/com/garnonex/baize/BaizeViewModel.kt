package com.garnonex.baize

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnonex.baize.data.AccountRequestRevision
import com.garnonex.baize.data.AndroidMembershipCheckout
import com.garnonex.baize.data.AndroidOrderGateway
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.CheckoutQuote
import com.garnonex.baize.data.ConfirmedSpiritCheckIn
import com.garnonex.baize.data.DeviceTelemetryRevision
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.SessionStore
import com.garnonex.baize.payments.AndroidCheckoutPersistence
import com.garnonex.baize.ui.MultiSpiritDebugEnvironment
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.WebSocket

class BaizeViewModel(
    application: Application,
    membershipFixture: Boolean = false,
    provisioningGuideTest: Boolean = false,
) : AndroidViewModel(application) {

    val isProvisioningGuideTest: Boolean = false
    val store = SessionStore(application, membershipFixture)
    /**
     * A debug environment client, when present, replaces the default HTTP client for every API
     * call.
     */
    val api = MultiSpiritDebugEnvironment.client()?.let { BaizeApi(store, it) } ?: BaizeApi(store)
    /**
     * Built lazily because the callbacks read state, which is declared after this property;
     * resolving them on first use avoids touching an uninitialised flow during construction.
     */
    val checkout: AndroidMembershipCheckout by lazy {
        val gateway = object : AndroidOrderGateway {
            override suspend fun createOrder(planId: String, provider: String, scope: MembershipRequestScope) =
                api.createMembershipOrder(planId, provider, scope)

            override suspend fun queryOrder(orderId: String, scope: MembershipRequestScope) =
                api.membershipOrder(orderId, scope)
        }
        AndroidMembershipCheckout(
            gateway,
            AndroidCheckoutPersistence(application),
            application.packageName,
            { state.value.user?.id },
            api::captureMembershipScope,
            { state.value.user?.membership },
            { userId, scope, membership -> updateMembership(userId, scope) { membership } },
            { logout("登录状态已失效，请重新登录") },
        )
    }
    val isVisualPreview: Boolean = false
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    var socket: WebSocket? = null
    var homeLoadGeneration = 0
    var reconnectJob: Job? = null
    var socketGeneration = 0
    val telemetryRevision = DeviceTelemetryRevision()

    internal val userReadRevision = AccountRequestRevision()
    val profileRevision = AccountRequestRevision()
    private val inventoryRevision = AccountRequestRevision()
    private val membershipReadRevision = AccountRequestRevision()
    private val settingsWriteGuard = Any()
    private val settingsWriteTails = mutableMapOf<String, Deferred<*>>()
    private var deviceRefreshGeneration = 0
    private val themeSeen = application.getSharedPreferences("baize-theme-seen-v1", Context.MODE_PRIVATE)
    private val noticeRequests = mutableMapOf<String, Long>()
    private var noticeSequence = 0L
    private var restoreJob: Job? = null
    private var newUserTaskGeneration = 0L
    private var confirmedCheckIn: ConfirmedSpiritCheckIn? = null

    init {
        // Session restore starts as soon as the model exists, so state may be filled in
        // asynchronously after construction.
        restoreSession()
    }

    /** 各段以 UTF-8 字节长度作前缀后拼接成主题已读键 */
    private fun themeSeenKey(userId: String, deviceId: String, baseUrl: String): String =
        listOf(baseUrl, userId, deviceId).joinToString("") { "${it.toByteArray(Charsets.UTF_8).size}:$it" }

    /** 在 viewModelScope 中刷新指定灵核的更新提示 */
    fun requestUpdateNotice(deviceId: String) {
        viewModelScope.launch {
            refreshUpdateNotice(deviceId)
        }
    }

    /** 恢复未完成的会员订单；账号或请求范围已变化时不再写回会员状态。 */
    fun recoverMembershipOrders() = viewModelScope.launch {
        // Without a logged-in user there is no account to recover orders for, so nothing is
        // attempted.
        val userId = _state.value.user?.id ?: return@launch
        val scope = api.captureMembershipScope()
        checkout.recover()
        // The account or membership request scope may change while recover() suspends; writing
        // back under a different user or scope would attach membership to the wrong account, so
        // both are re-captured and compared against the values taken before recovery.
        if (_state.value.user?.id != userId || api.captureMembershipScope() != scope) return@launch
        try {
            updateMembership(userId, scope) { requestScope -> api.fetchMembership(requestScope) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    fun purchaseMembership(quote: CheckoutQuote, provider: String, activity: Activity) = viewModelScope.launch {
        // A quote without a plan id fails here with an exception inside the launched coroutine
        // instead of starting a purchase.
        checkout.purchase(requireNotNull(quote.plan.planId), provider, quote) { payment -> payment.launch(activity) }
    }

}
