/*
 * Holds the app's whole UI state in one StateFlow of AppState and drives sign-in, session restore,
 * the device list and selection, the realtime device socket, and the membership, profile, spirit
 * power and new-user task requests made through BaizeApi. Many network calls capture the account
 * id and the membership request scope before they start. When the result arrives, they compare
 * those values, or a revision ticket, with the current ones and drop the result if the account,
 * server or a newer request took over. The counters homeLoadGeneration, socketGeneration and
 * deviceRefreshGeneration do the same job for device loads, socket callbacks and device refreshes.
 * logout invalidates every revision, bumps the generations, cancels the socket and clears the
 * store, and only then tells the server. Settings writes are chained per device so they run in the
 * order they were queued.
 */
package com.garnonex.baize

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garnonex.baize.data.AccountOperation
import com.garnonex.baize.data.AccountProfile
import com.garnonex.baize.data.AccountProfileResponse
import com.garnonex.baize.data.AccountRequestRevision
import com.garnonex.baize.data.AndroidMembershipCheckout
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.BillingSyncResult
import com.garnonex.baize.data.BlufiDiscoveredDevice
import com.garnonex.baize.data.CheckoutQuote
import com.garnonex.baize.data.CompanionNamesUpdate
import com.garnonex.baize.data.ConfirmedEyeThemeSnapshotRequest
import com.garnonex.baize.data.ConfirmedSpiritCheckIn
import com.garnonex.baize.data.DeviceIntimacyRequest
import com.garnonex.baize.data.DeviceNamesRequest
import com.garnonex.baize.data.DeviceRealtimeEvent
import com.garnonex.baize.data.DeviceSettings
import com.garnonex.baize.data.DeviceTelemetryRevision
import com.garnonex.baize.data.DeviceUnbindRequest
import com.garnonex.baize.data.DeviceUpdateNotice
import com.garnonex.baize.data.EyeThemeCatalog
import com.garnonex.baize.data.LoginResponse
import com.garnonex.baize.data.Membership
import com.garnonex.baize.data.MembershipRequestScope
import com.garnonex.baize.data.MembershipResponse
import com.garnonex.baize.data.NewUserTaskProgress
import com.garnonex.baize.data.NewUserTaskTicket
import com.garnonex.baize.data.OtaInfo
import com.garnonex.baize.data.SessionStore
import com.garnonex.baize.data.acceptUserSnapshot
import com.garnonex.baize.data.applying
import com.garnonex.baize.data.canUseSpiritDewItem
import com.garnonex.baize.data.checkInConfirmedDay
import com.garnonex.baize.data.confirmedPower
import com.garnonex.baize.data.forDevice
import com.garnonex.baize.data.invalidatesSession
import com.garnonex.baize.data.isOlderThan
import com.garnonex.baize.data.newUserTaskProgress
import com.garnonex.baize.data.observeMembershipExpiration
import com.garnonex.baize.data.replaceServerAfterLogout
import com.garnonex.baize.data.resolveBoundDeviceSelection
import com.garnonex.baize.data.retainingNewerMembership
import com.garnonex.baize.data.spiritCheckInMessage
import com.garnonex.baize.data.spiritUseMessage
import com.garnonex.baize.data.withExpiredMembership
import com.garnonex.baize.data.withoutBatteryReading
import com.garnonex.baize.payments.AndroidCheckoutPersistence
import com.garnonex.baize.ui.MultiSpiritDebugEnvironment
import java.net.URL
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.WebSocket

class BaizeViewModel @JvmOverloads constructor(
    application: Application,
    membershipFixture: Boolean = false,
    provisioningGuideTest: Boolean = false,
    val isVisualPreview: Boolean = false,
    private val debugMode: Boolean = false,
) : AndroidViewModel(application) {

    val isProvisioningGuideTest: Boolean = provisioningGuideTest
    /**
     * The persisted session: its token and baseUrl are what sameRequestIdentity compares a request
     * scope against, and selectedDeviceId survives across home loads.
     */
    val store = SessionStore(application, membershipFixture)
    /**
     * Builds the API on the client that MultiSpiritDebugEnvironment supplies when it returns one;
     * otherwise BaizeApi is built from the store alone.
     */
    val api = MultiSpiritDebugEnvironment.client()?.let { BaizeApi(store, it) } ?: BaizeApi(store)
    /**
     * Created lazily on first use. The lambdas read state when checkout calls them, so they see
     * the current user and membership rather than those at construction. The last lambda logs out
     * with the session-expired message.
     */
    internal val checkout: AndroidMembershipCheckout by lazy {
        AndroidMembershipCheckout(
            CheckoutOrderGateway(this),
            AndroidCheckoutPersistence(application),
            application.packageName,
            { state.value.user?.id },
            api::captureMembershipScope,
            { state.value.user?.membership },
            CheckoutMembershipSync(this),
            { logout("登录状态已失效，请重新登录") },
        )
    }
    /**
     * Internal so helpers in this package can write it. Every write replaces the whole AppState,
     * usually with a copy of the current value.
     */
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    /**
     * The current device socket. subscribe, logout and onCleared cancel it before replacing or
     * dropping it.
     */
    var socket: WebSocket? = null
    /**
     * Bumped by loadHome, selectDevice, acceptProvisionedDevice and logout. Loaders compare the
     * value they captured with the current one and discard their result on mismatch.
     */
    var homeLoadGeneration = 0
    var reconnectJob: Job? = null
    /**
     * Incremented on each subscribe, on logout and in onCleared; socket callbacks carry the
     * generation they were created with.
     */
    var socketGeneration = 0
    /**
     * Captured before a REST read and marked changed when a subscription starts or a realtime
     * event lands; resolveRest receives the capture together with the fetched and previous device.
     */
    val telemetryRevision = DeviceTelemetryRevision()

    /**
     * begin hands out a ticket for an account and scope, isCurrent checks a ticket against the
     * current ones, and invalidate makes every outstanding ticket stale.
     */
    internal val userReadRevision = AccountRequestRevision()
    val profileRevision = AccountRequestRevision()
    private val inventoryRevision = AccountRequestRevision()
    private val membershipReadRevision = AccountRequestRevision()
    /**
     * Lock for settingsWriteTails, which is touched both when a write is enqueued and from
     * completion handlers.
     */
    private val settingsWriteGuard = Any()
    /**
     * Device id to the most recently queued settings write; a new write for that device chains
     * behind this entry.
     */
    private val settingsWriteTails = mutableMapOf<String, Deferred<*>>()
    /**
     * Shared by refreshDevice and refreshSelectedDeviceSnapshot, so either one supersedes a
     * pending result of the other.
     */
    internal var deviceRefreshGeneration = 0
    /**
     * Stores one string set of seen eye-theme keys per themeSeenKey.
     */
    private val themeSeen = application.getSharedPreferences("baize-theme-seen-v1", Context.MODE_PRIVATE)
    /**
     * Device id to the sequence of the newest update-notice request, so an older request that
     * finishes late is dropped.
     */
    private val noticeRequests = mutableMapOf<String, Long>()
    private var noticeSequence = 0L
    /**
     * The active restoreSession job, if any, so a second call joins it instead of starting
     * another.
     */
    private var restoreJob: Job? = null
    private var newUserTaskGeneration = 0L
    /**
     * Set after a confirmed check-in; refreshCurrentUser overlays it on fetched users through
     * applying.
     */
    private var confirmedCheckIn: ConfirmedSpiritCheckIn? = null

    init {
        // Session restore starts as soon as the view model is constructed.
        restoreSession()
    }

    /** 各段以 UTF-8 字节长度作前缀后拼接成主题已读键 */
    private fun themeSeenKey(userId: String, deviceId: String, baseUrl: String): String =
        listOf(baseUrl, userId, deviceId).joinToString("") { "${it.toByteArray(Charsets.UTF_8).size}:$it" }

    /** 在 viewModelScope 中刷新指定灵核的更新提示 */
    fun requestUpdateNotice(deviceId: String) {
        // Launched rather than suspending so UI code can call it directly; refreshUpdateNotice
        // does the work.
        viewModelScope.launch {
            refreshUpdateNotice(deviceId)
        }
    }

    /** 恢复未完成的会员订单；账号或请求范围已变化时不再写回会员状态。 */
    fun recoverMembershipOrders() = viewModelScope.launch {
        // Without a signed-in user nothing is recovered or refreshed.
        val userId = _state.value.user?.id ?: return@launch
        // Captured before recover so that an account or server switch during recovery is caught by
        // the check below.
        val scope = api.captureMembershipScope()
        checkout.recover()
        if (_state.value.user?.id != userId || api.captureMembershipScope() != scope) return@launch
        try {
            // Reloads membership under the account and scope captured before recovery; any failure
            // other than cancellation is swallowed by the catch below.
            updateMembership(userId, scope) { requestScope -> api.membership(requestScope) }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops.
            throw error
        } catch (_: Exception) {
        }
    }

    /**
     * A quote whose planId is null fails requireNotNull with IllegalArgumentException inside this
     * coroutine, before checkout.purchase runs.
     */
    fun purchaseMembership(quote: CheckoutQuote, provider: String, launcher: Activity) = viewModelScope.launch {
        checkout.purchase(requireNotNull(quote.plan.planId), provider, quote, PurchaseLaunch(launcher))
    }

    /**
     * coroutineScope makes both async reads children of this call: they are awaited together and
     * cancelled together with the caller.
     */
    suspend fun refreshUpdateNotice(deviceId: String) = coroutineScope {
        val user = _state.value.user ?: return@coroutineScope
        val userId = user.id ?: return@coroutineScope
        val scope = api.captureMembershipScope()
        // The counter is shared by all devices. For example, two calls for device d1 get sequences
        // 5 and 6; if call 5 finishes last, noticeRequests[d1] is 6, so call 5 returns without
        // writing.
        val sequence = ++noticeSequence
        noticeRequests[deviceId] = sequence
        // The firmware and theme reads run concurrently. Either result may be null, and each is
        // checked below before it is used.
        val firmwareDeferred = async { RefreshUpdateNoticeHelper.read { loadFirmwareInfo(deviceId, scope) } }
        val themeDeferred = async { refreshUpdateNoticeThemes(deviceId, scope) }
        val firmware = firmwareDeferred.await()
        val themes = themeDeferred.await()
        // Drop the result if the account, the backend or a newer request for this device took over.
        if (_state.value.user?.id != userId || api.captureMembershipScope() != scope) return@coroutineScope
        if (noticeRequests[deviceId] != sequence) return@coroutineScope
        // Starts from the existing notice, so a half that returned nothing keeps its previous
        // flag.
        var notice = _state.value.updateNotices[deviceId] ?: DeviceUpdateNotice()
        // Firmware data is applied only when it belongs to the device asked about.
        if (firmware?.deviceId == deviceId) {
            notice = notice.copy(firmware = DeviceUpdateNotice.firmwareAvailable(firmware, deviceId))
        }
        if (themes?.deviceId == deviceId) {
            // The key includes the base URL, so the same user and device on another server keep
            // their own seen set.
            val seen = themeSeen.getStringSet(themeSeenKey(userId, deviceId, scope.baseUrl), emptySet())
                .orEmpty()
            // Set difference: catalog keys {a, b, c} minus seen {a, b} leaves {c}, so newThemes
            // becomes true; an empty difference clears it.
            val pending = DeviceUpdateNotice.themeKeys(themes) - seen
            notice = notice.copy(newThemes = pending.isNotEmpty())
        }
        // Merges this device's notice into the map and leaves other devices untouched.
        _state.value = _state.value.copy(updateNotices = _state.value.updateNotices + (deviceId to notice))
    }

    /** Firmware half of the update notice, read with the scope captured by the caller. */
    private suspend fun loadFirmwareInfo(deviceId: String, scope: MembershipRequestScope): OtaInfo = coroutineScope {
        // Runs the FirmwareInfo call inside a child coroutine scope, so its work ends before this
        // function returns.
        with(FirmwareInfo(this@BaizeViewModel, deviceId, scope)) { invoke() }
    }

    internal suspend fun refreshUpdateNoticeThemesInner(deviceId: String, scope: MembershipRequestScope): EyeThemeCatalog =
        EyeThemeCatalogCall(this, deviceId, scope)()

    /**
     * Persists every key in the catalog as seen and clears the new-themes flag, but only while the
     * caller's account and scope are still current.
     */
    fun markThemesSeen(catalog: EyeThemeCatalog, userId: String?, scope: MembershipRequestScope) {
        val currentUserId = userId ?: return
        // A catalog fetched for a previous account or server is ignored, so it cannot mark themes
        // seen under the wrong key.
        if (_state.value.user?.id != currentUserId || api.captureMembershipScope() != scope) return
        val key = themeSeenKey(currentUserId, catalog.deviceId, scope.baseUrl)
        val seen = themeSeen.getStringSet(key, emptySet()).orEmpty() +
            DeviceUpdateNotice.themeKeys(catalog)
        // apply writes to disk asynchronously; the in-memory preferences already contain the
        // merged set.
        themeSeen.edit().putStringSet(key, seen).apply()
        val notice = (_state.value.updateNotices[catalog.deviceId] ?: DeviceUpdateNotice())
            .copy(newThemes = false)
        _state.value = _state.value.copy(
            updateNotices = _state.value.updateNotices + (catalog.deviceId to notice),
        )
    }

    // Writes for the same device run one after another; the tail is forgotten once it completes.
    private fun <T> enqueueSettingsWrite(
        deviceId: String,
        operation: suspend () -> T,
    ): Deferred<Result<T>> {
        // Reading the previous tail and storing the new deferred happen under one lock, so two
        // callers cannot both chain behind the same predecessor.
        val deferred = synchronized(settingsWriteGuard) {
            val previous = settingsWriteTails[deviceId]
            // Each write's failure is captured in its Result, so one failed write doesn't stop the
            // ones queued behind it.
            viewModelScope.async { SettingsWriteTask(previous, operation)(this) }
                .also { settingsWriteTails[deviceId] = it }
        }
        // Removes the entry only if it still points at this write. If a newer write had replaced
        // it, removing that one would let the next write start without waiting.
        deferred.invokeOnCompletion {
            synchronized(settingsWriteGuard) {
                if (settingsWriteTails[deviceId] === deferred) settingsWriteTails.remove(deviceId)
            }
        }
        return deferred
    }

    fun queueHardwareSettingsUpdate(
        deviceId: String,
        speakerVolume: Int?,
        screenBrightness: Int?,
    ): Deferred<Result<DeviceSettings>> {
        val user = _state.value.user
        // Account and scope are captured at enqueue time, so a write that waits behind others is
        // still checked against the account that asked for it.
        val operation = AccountOperation(user?.id, api.captureMembershipScope())
        return enqueueSettingsWrite(deviceId) {
            HardwareSettingsUpdate(operation, this, deviceId, speakerVolume, screenBrightness)()
        }
    }

    fun queueCompanionNamesUpdate(
        deviceId: String,
        names: CompanionNamesUpdate,
    ): Deferred<Result<DeviceSettings>> {
        val user = _state.value.user
        // Captures the account id and scope at enqueue time, as the hardware write does.
        val request = DeviceNamesRequest(deviceId, user?.id, api.captureMembershipScope(), names)
        return enqueueSettingsWrite(deviceId) { QueueCompanionNamesUpdate(this, request)() }
    }

    /**
     * Single-flight: while a restore is active, callers get the same job back.
     */
    fun restoreSession(): Job {
        val existing = restoreJob
        if (existing?.isActive == true) return existing
        val job = viewModelScope.launch {
            // Clears earlier messages and errors before the restore attempt.
            _state.value = _state.value.copy(restoring = true, error = null, authMessage = null, sessionRestoreError = null)
            val token = store.token
            // No stored token means there is nothing to restore; the app shows signed out.
            if (token.isNullOrBlank()) {
                _state.value = _state.value.copy(restoring = false)
                return@launch
            }
            val scope = api.captureMembershipScope()
            // Before any user is loaded the ticket is keyed to a placeholder. isCurrent below is
            // checked with the same key, so only the scope and later invalidations decide
            // staleness.
            val userKey = _state.value.user?.id ?: "__restoring__"
            val ticket = userReadRevision.begin(userKey, scope)
            runCatching { api.me(scope) }
                .onSuccess { freshUser ->
                    if (userReadRevision.isCurrent(ticket, userKey, api.captureMembershipScope())) {
                        // Membership is normalised against the current time, and devices are
                        // marked Loading before loadHome runs.
                        _state.value = _state.value.copy(
                            user = freshUser.withExpiredMembership(Instant.now()),
                            restoring = false,
                            error = null,
                            devicesLoadState = DeviceLoadState.Loading,
                            devicesError = null,
                        )
                        // After a restored session, a pending crash report is uploaded and then
                        // the home data is loaded.
                        uploadPendingCrash()
                        loadHome()
                    }
                }
                .onFailure { error ->
                    if (userReadRevision.isCurrent(ticket, userKey, api.captureMembershipScope())) {
                        // Only errors that invalidate the session clear the stored session and
                        // reset the whole state; other failures keep the session and offer a retry.
                        if (error.invalidatesSession()) {
                            // Only a session-invalidating error clears the stored token and resets
                            // every field of AppState.
                            store.clearSession()
                            _state.value = AppState(
                                restoring = false,
                                authMessage = "\u767b\u5f55\u72b6\u6001\u5df2\u5931\u6548\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55",
                            )
                        } else {
                            // The session stays stored and the error is exposed for a retry.
                            _state.value = _state.value.copy(restoring = false, sessionRestoreError = error.userMessage())
                        }
                    }
                }
        }
        // The completion handler clears restoreJob only if it still points at this job.
        restoreJob = job
        job.invokeOnCompletion { if (restoreJob === job) restoreJob = null }
        return job
    }

    /**
     * login, register, verifySmsCode and demoLogin all go through authenticate, which applies the
     * returned user and loads home.
     */
    fun login(phone: String, password: String) = authenticate {
        api.login(phone, password)
    }

    fun register(phone: String, code: String, password: String, confirmPassword: String, nickname: String) = authenticate {
        api.register(phone, code, password, confirmPassword, nickname)
    }

    /**
     * done receives the server's retry delay on success and null on failure.
     */
    fun sendSmsCode(phone: String, purpose: String = "login", done: (Int?) -> Unit = {}) = viewModelScope.launch {
        // viewModelScope runs on the main dispatcher and nothing suspends between this check and
        // setting the flag, so a second tap while a request is in flight returns here.
        if (_state.value.sendingSmsCode) return@launch
        _state.value = _state.value.copy(sendingSmsCode = true, error = null, authMessage = null)
        runCatching { api.sendSmsCode(phone, purpose) }
            .onSuccess { response ->
                _state.value = _state.value.copy(
                    sendingSmsCode = false,
                    authMessage = "验证码已发送至 ${response.maskedPhone}，5 分钟内有效",
                )
                done(response.retryAfterSeconds)
            }
            .onFailure { error ->
                _state.value = _state.value.copy(sendingSmsCode = false, error = error.userMessage())
                done(null)
            }
    }

    fun verifySmsCode(phone: String, code: String, nickname: String) = authenticate {
        api.verifySmsCode(phone, code, nickname)
    }

    fun resetPassword(
        phone: String,
        code: String,
        newPassword: String,
        confirmPassword: String,
        done: (Boolean) -> Unit = {},
    ) = viewModelScope.launch {
        // Resetting the password does not sign in; success only shows a message asking to log in
        // with the new password.
        _state.value = _state.value.copy(loading = true, error = null, authMessage = null)
        runCatching { api.resetPassword(phone, code, newPassword, confirmPassword) }
            .onSuccess {
                _state.value = _state.value.copy(loading = false, authMessage = "密码已重置，请使用新密码登录")
                done(true)
            }
            .onFailure { error ->
                _state.value = _state.value.copy(loading = false, error = error.userMessage())
                done(false)
            }
    }

    fun demoLogin() = authenticate { api.demoLogin() }

    /**
     * Invalidating the user and profile revisions first stops a restore or refresh started before
     * this login from overwriting the new user.
     */
    private fun authenticate(action: suspend () -> LoginResponse) = viewModelScope.launch {
        userReadRevision.invalidate()
        profileRevision.invalidate()
        _state.value = _state.value.copy(loading = true, error = null)
        runCatching { action() }
            .onSuccess { response ->
                _state.value = _state.value.copy(
                    user = response.user.copy(intimacy = null).withExpiredMembership(Instant.now()),
                    devicesLoadState = DeviceLoadState.Loading,
                    loading = false,
                    devicesError = null,
                )
                uploadPendingCrash()
                loadHome()
            }
            .onFailure { error ->
                _state.value = _state.value.copy(loading = false, error = error.userMessage())
            }
    }

    /**
     * Nothing happens when takePending has no payload. The report is marked uploaded only after
     * the upload succeeds.
     */
    private fun uploadPendingCrash() {
        val application = getApplication<Application>()
        val payload = CrashReporter.takePending(application) ?: return
        viewModelScope.launch {
            runCatching { api.reportCrash(payload) }
                .onSuccess { CrashReporter.markUploaded(application) }
        }
    }

    /**
     * Each call takes a new generation, so only the newest load, one not superseded by selection
     * changes or logout, writes its result.
     */
    fun loadHome() {
        val generation = ++homeLoadGeneration
        viewModelScope.launch {
            // The spinner state shows only while there is no device list yet; an existing list
            // stays visible as Ready during the reload.
            _state.value = _state.value.copy(
                devicesLoadState = if (_state.value.devices.isEmpty()) DeviceLoadState.Loading else DeviceLoadState.Ready,
                devicesError = null,
                error = null,
            )
            // Captured before the request, so resolveRest can tell whether telemetry changed while
            // the fetch was in flight.
            val telemetryGeneration = telemetryRevision.capture()
            runCatching { api.devices() }
                .onSuccess { fetched ->
                    if (generation != homeLoadGeneration) return@onSuccess
                    // Each fetched device is resolved against the device with the same id already
                    // in state, if there is one.
                    val devices = fetched.map { device ->
                        val previous = _state.value.devices.firstOrNull { it.id == device.id }
                        telemetryRevision.resolveRest(device, previous, telemetryGeneration)
                    }
                    // Keeps the stored selection if it is still in the list, otherwise falls back
                    // to the first device. Example: stored d2 with fetched [d1, d3] selects and
                    // stores d1; an empty list stores null.
                    val selectedDevice = devices.firstOrNull { it.id == store.selectedDeviceId } ?: devices.firstOrNull()
                    store.selectedDeviceId = selectedDevice?.id
                    _state.value = _state.value.copy(
                        selectedDevice = selectedDevice,
                        devices = devices,
                        user = _state.value.user?.let { it.copy(intimacy = it.intimacy.forDevice(selectedDevice?.id)) },
                        devicesLoadState = if (devices.isEmpty()) DeviceLoadState.Empty else DeviceLoadState.Ready,
                        devicesError = null,
                    )
                    // Subscribes to the selected device and then refetches the user so that
                    // intimacy matches the selection.
                    selectedDevice?.let(::subscribe)
                    refreshCurrentUser()
                }
                .onFailure { error ->
                    if (generation != homeLoadGeneration) return@onFailure
                    // An invalid session logs out. Any other failure keeps an existing list as
                    // Ready and only shows the error.
                    if (error.invalidatesSession()) {
                        logout("登录状态已失效，请重新登录")
                    } else {
                        val hadDevices = _state.value.devices.isNotEmpty()
                        _state.value = _state.value.copy(
                            devicesLoadState = if (hadDevices) DeviceLoadState.Ready else DeviceLoadState.Error,
                            devicesError = error.userMessage(),
                            error = error.userMessage(),
                        )
                    }
                }
        }
    }

    fun selectDevice(deviceId: String) {
        // An id that is not in the device list is ignored.
        val selected = _state.value.devices.firstOrNull { it.id == deviceId } ?: return
        // Bumping the generation makes any in-flight home load discard its result.
        homeLoadGeneration += 1
        store.selectedDeviceId = selected.id
        val selectedIdle = selected.withoutBatteryReading()
        // replaceDevice writes the copy into both the list and the selection.
        replaceDevice(selectedIdle)
        // Device-bound data in the user is now stale, so pending user reads are invalidated and
        // intimacy is cleared until refreshCurrentUser reloads it.
        userReadRevision.invalidate()
        _state.value = _state.value.copy(
            selectedDevice = selectedIdle,
            user = _state.value.user?.copy(intimacy = null),
        )
        subscribe(selectedIdle)
        viewModelScope.launch {
            refreshCurrentUser()
        }
    }

    fun acceptProvisionedDevice(device: BaizeDevice) {
        val previousSelectedDeviceId = _state.value.selectedDevice?.id
        // resolveBoundDeviceSelection decides the new list and which device is selected after
        // binding.
        val selection = resolveBoundDeviceSelection(
            devices = _state.value.devices,
            current = _state.value.selectedDevice,
            bound = device,
        )
        // Bumped so that an in-flight home load cannot overwrite the list that includes the newly
        // bound device.
        homeLoadGeneration += 1
        store.selectedDeviceId = selection.selectedDevice.id
        _state.value = _state.value.copy(
            devices = selection.devices,
            selectedDevice = selection.selectedDevice,
            user = _state.value.user?.copy(intimacy = null),
            loading = false,
            devicesError = null,
        )
        userReadRevision.invalidate()
        // Resubscribes when the selection changed, or when the bound device itself is selected.
        // Example: selected d1 with d2 bound and the selection kept on d1 leaves the socket alone;
        // selecting d2 resubscribes.
        if (
            previousSelectedDeviceId != selection.selectedDevice.id ||
            selection.selectedDevice.id == device.id
        ) {
            subscribe(selection.selectedDevice)
        }
        viewModelScope.launch {
            refreshCurrentUser()
        }
    }

    fun bindDevice(code: String, done: (Boolean) -> Unit = {}): Job =
        viewModelScope.launch {
            _state.value = _state.value.copy(
                loading = true,
                devicesError = null,
            )
            runCatching { api.bindDevice(code) }
                .onSuccess { device ->
                    acceptProvisionedDevice(device)
                    done(true)
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        loading = false,
                        devicesError = error.userMessage(),
                    )
                    done(false)
                }
        }

    fun unbindDevice(deviceId: String, done: (Boolean) -> Unit = {}): Job {
        // Without a signed-in user the request is null; performDeviceUnbind receives null in that
        // case.
        val userId = _state.value.user?.id
        val request = userId?.let { DeviceUnbindRequest(deviceId, it, api.captureMembershipScope()) }
        return viewModelScope.launch {
            performDeviceUnbind(request, done, deviceId)
        }
    }

    /**
     * Refreshes status for the selected device. The result is applied only if no home load, newer
     * refresh or selection change happened in the meantime and the response is for the same
     * device.
     */
    fun refreshDevice(): Job =
        viewModelScope.launch {
            val snapshotDeviceId = _state.value.selectedDevice?.id ?: return@launch
            val loadGeneration = homeLoadGeneration
            // Incremented here, so an older refresh that finishes later fails the generation
            // check.
            deviceRefreshGeneration += 1
            val refreshGeneration = deviceRefreshGeneration
            // Captured before the request so resolveRest can weigh realtime telemetry that arrived
            // during it.
            val attempt = telemetryRevision.capture()
            runCatching { api.refreshStatus(snapshotDeviceId) }
                .onSuccess { statusDevice ->
                    if (
                        loadGeneration == homeLoadGeneration &&
                            refreshGeneration == deviceRefreshGeneration &&
                            _state.value.selectedDevice?.id == snapshotDeviceId &&
                            statusDevice.id == snapshotDeviceId
                    ) {
                        replaceDevice(
                            telemetryRevision.resolveRest(
                                statusDevice,
                                _state.value.selectedDevice,
                                attempt,
                            ),
                        )
                    }
                }
                .onFailure { error ->
                    if (
                        loadGeneration == homeLoadGeneration &&
                            refreshGeneration == deviceRefreshGeneration &&
                            _state.value.selectedDevice?.id == snapshotDeviceId
                    ) {
                        _state.value = _state.value.copy(devicesError = error.userMessage())
                    }
                }
        }

    fun refreshSelectedDeviceSnapshot(expectedDeviceId: String): Job =
        viewModelScope.launch {
            // Returns at once unless the expected device is the one selected. The attempt records
            // the selection generation and takes a new refresh generation for resolve to compare
            // later.
            val attempt = ConfirmedEyeThemeSnapshotRequest(
                device = _state.value.selectedDevice?.takeIf { it.id == expectedDeviceId }
                    ?: return@launch,
                selectionGeneration = homeLoadGeneration,
                requestGeneration = ++deviceRefreshGeneration,
            )
            runCatching { api.device(expectedDeviceId) }
                .onSuccess { snapshotDevice ->
                    attempt.resolve(
                        snapshot = snapshotDevice,
                        current = _state.value.selectedDevice,
                        currentSelectionGeneration = homeLoadGeneration,
                        currentRequestGeneration = deviceRefreshGeneration,
                        telemetryRevision = telemetryRevision,
                    )?.let(::replaceDevice)
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                }
        }

    /**
     * Asks the backend whether the device being configured is bound to this account; null when it
     * is not (or the answer could not be had), so the ownership chip stays unchecked.
     */
    suspend fun checkProvisioningOwnership(device: BlufiDiscoveredDevice, networkDeviceId: String): BaizeDevice? {
        val scope = api.captureMembershipScope()
        return try {
            // A response for a different id counts as not owned.
            api.device(networkDeviceId, scope).takeIf { it.id == networkDeviceId }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // An invalid session logs out; every other failure just reports not owned.
            if (error.invalidatesSession()) logout("登录状态已失效，请重新登录")
            null
        }
    }

    /**
     * Needs a signed-in user. Fetches the user for the selected device and applies it only if the
     * account, device, scope and home generation are unchanged and the read ticket is still
     * accepted.
     */
    suspend fun refreshCurrentUser() {
        val currentUserId = _state.value.user?.id ?: return
        val scope = api.captureMembershipScope()
        val originDeviceId = _state.value.selectedDevice?.id
        // Captures homeLoadGeneration too, so a device reload or reselection during the fetch
        // makes the result stale.
        val intimacyRequest = DeviceIntimacyRequest(currentUserId, originDeviceId, scope, homeLoadGeneration)
        // The ticket is invalidated by check-in, membership updates, selection changes and logout,
        // any of which makes this snapshot stale.
        val readTicket = userReadRevision.begin(currentUserId, scope)
        try {
            val refreshedUser = api.me(scope, originDeviceId)
            if (!intimacyRequest.isCurrent(
                    accountId = _state.value.user?.id,
                    deviceId = _state.value.selectedDevice?.id,
                    scope = api.captureMembershipScope(),
                    generation = homeLoadGeneration
                )
            ) return
            // Intimacy is narrowed to the originating device, and a newer membership already in
            // state is kept over the fetched one.
            var userWithConfirmedIntraday =
                refreshedUser
                    .copy(intimacy = refreshedUser.intimacy.forDevice(originDeviceId))
                    .retainingNewerMembership(_state.value.user)
            // Overlays a confirmed check-in so the fetched user cannot show the day as not yet
            // checked in.
            confirmedCheckIn?.applying(userWithConfirmedIntraday, scope, Instant.now())?.let {
                userWithConfirmedIntraday = it
            }
            // acceptUserSnapshot also consults the membership read revision before this snapshot
            // may replace the user.
            if (
                !userReadRevision.acceptUserSnapshot(
                    ticket = readTicket,
                    userId = _state.value.user?.id,
                    scope = api.captureMembershipScope(),
                    snapshot = userWithConfirmedIntraday,
                    membershipReads = membershipReadRevision
                )
            ) return
            _state.value = _state.value.copy(
                user = userWithConfirmedIntraday.withExpiredMembership(Instant.now())
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure from a superseded read is ignored, including session errors, so it cannot
            // log out a newer session.
            if (!userReadRevision.isCurrent(readTicket, _state.value.user?.id, api.captureMembershipScope())) return
            if (error.invalidatesSession()) {
                logout("登录状态已失效，请重新登录")
            }
        }
    }

    /**
     * True only when the signed-in user and the current request scope both match.
     */
    internal fun isCurrentAccount(userId: String, accountScope: MembershipRequestScope): Boolean =
        _state.value.user?.id == userId && api.captureMembershipScope() == accountScope

    suspend fun synchronizeForegroundMembership() {
        // Marks the current user's membership as expired; when an expected membership is
        // given, only if the stored one still matches it. Returns whether the state changed.
        fun expireSnapshot(
            userId: String,
            accountScope: MembershipRequestScope,
            expectedMembership: Membership? = null
        ): Boolean {
            // Does nothing when the account or scope has changed since the sync started.
            if (!isCurrentAccount(userId, accountScope)) return false
            val user = _state.value.user ?: return false
            // A different stored membership means it changed after the expiry was observed, so the
            // newer state is left alone.
            if (expectedMembership != null && user.membership != expectedMembership) return false
            val expiredUser = user.withExpiredMembership(Instant.now())
            // Returns false when withExpiredMembership finds nothing to expire.
            if (expiredUser == user) return false
            _state.value = _state.value.copy(user = expiredUser)
            return true
        }

        val currentUserId = _state.value.user?.id ?: return
        val accountScope = api.captureMembershipScope()
        // Expires the current snapshot before any network check, so the UI does not show a lapsed
        // membership as active.
        expireSnapshot(currentUserId, accountScope)
        // coroutineScope returns only after the launched checks and the observation have finished.
        coroutineScope {
            launch { checkForegroundMembership(currentUserId, accountScope) }
            MembershipFlow(_state).observeMembershipExpiration { expiredMembership ->
                if (expireSnapshot(currentUserId, accountScope, expiredMembership)) {
                    // Each expiry that actually changed state starts another server check.
                    launch { checkForegroundMembership(currentUserId, accountScope) }
                }
            }
        }
    }

    suspend fun loadMembership(): MembershipResponse =
        updateMembership { scope -> api.membership(scope) }

    /**
     * Write calls skip the read ticket and, on success, invalidate pending membership reads.
     */
    suspend fun refreshMembership(): MembershipResponse =
        updateMembership(isWrite = true) { scope -> api.refreshMembership(scope) }

    suspend fun redeemMembership(
        code: String,
        expectedUserId: String? = null,
        requestScope: MembershipRequestScope? = null
    ): MembershipResponse {
        // check throws IllegalStateException with this message when legacy redemption is not
        // offered by the billing state.
        check(_state.value.membershipBilling?.legacyRedeemAvailable == true) {
            "硬件赠送会员兑换暂未开放，请稍后再试。"
        }
        return updateMembership(
            expectedUserId = expectedUserId ?: _state.value.user?.id,
            requestScope = requestScope ?: api.captureMembershipScope(),
            isWrite = true
        ) { scope ->
            api.redeemMembership(code, scope)
        }
    }

    /**
     * Applies the membership a sync poll reported, under the account and scope the poll was
     * started for; a poll without a membership changes nothing.
     */
    suspend fun updateMembershipSyncProgress(status: BillingSyncResult, scope: MembershipRequestScope) {
        val membership = status.membership ?: return
        val userId = _state.value.user?.id ?: return
        // Runs the same membership sync that checkout uses, under the account read now and the
        // poll's scope.
        CheckoutMembershipSync(this)(userId, scope, membership)
    }

    internal suspend fun updateMembership(
        expectedUserId: String? = _state.value.user?.id,
        requestScope: MembershipRequestScope = api.captureMembershipScope(),
        isWrite: Boolean = false,
        operation: suspend (MembershipRequestScope) -> MembershipResponse
    ): MembershipResponse {
        val operationScope = requestScope
        // error throws IllegalStateException, so a call with no user never reaches the network.
        if (expectedUserId == null) error("请先登录")
        // Compares the user id and the store's token and base URL with the scope the request was
        // made under.
        fun AppState.sameRequestIdentity() =
            user?.id == expectedUserId &&
                store.token == operationScope.token &&
                store.baseUrl == operationScope.baseUrl
        if (!_state.value.sameRequestIdentity()) throw CancellationException("账号已切换")
        // Only reads take a ticket. A successful write invalidates all read tickets, so a read
        // issued before the write is dropped when it returns.
        val ticket = if (isWrite) null else membershipReadRevision.begin(expectedUserId, requestScope)
        // A failed read that has already been superseded is rethrown without touching the session.
        fun discardRequest(error: Exception): Nothing {
            // A stale read rethrows without logging out; only a current request whose identity
            // still matches logs out on a session error.
            if (ticket != null && !membershipReadRevision.isCurrent(
                    ticket,
                    _state.value.user?.id,
                    api.captureMembershipScope()
                )
            ) throw error
            if (_state.value.sameRequestIdentity() && error.invalidatesSession()) logout("登录状态已失效，请重新登录")
            throw error
        }
        val response = try {
            // The response membership is normalised against the current time before any staleness
            // check.
            val currentResponse = operation(requestScope)
            currentResponse.copy(
                membership = currentResponse.membership.withExpiredMembership(Instant.now())
            )
        } catch (error: Exception) {
            discardRequest(error)
        }
        // An account or server change during the call ends it with a CancellationException instead
        // of writing.
        if (!_state.value.sameRequestIdentity()) throw CancellationException("账号已切换")
        if (ticket != null &&
            !membershipReadRevision.isCurrent(ticket, _state.value.user?.id, api.captureMembershipScope())
        ) throw CancellationException("会员权益已更新，忽略旧读取")
        if (isWrite) membershipReadRevision.invalidate()
        val user = _state.value.user ?: throw CancellationException("账号已退出")
        // A response that is older than the membership already in state is dropped, so a slow read
        // cannot roll back a newer grant.
        if (response.membership.isOlderThan(user.membership)) {
            throw CancellationException("会员权益版本已更新，忽略旧投影")
        }
        // The membership's consumption exemption is copied into both spiritPower and energy, so
        // the two stay consistent with it.
        val consumptionExempt = response.membership.consumptionExempt
        // Invalidates user reads so that a me() request still in flight cannot bring back the
        // previous membership.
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
        runAccountProfileRequest(_state.value.user?.id, api.captureMembershipScope()) { api.profile(it) }

    suspend fun saveAccountProfile(
        displayName: String,
        avatarStyle: String,
        avatarDataUrl: String?,
        expectedUserId: String?,
        requestScope: MembershipRequestScope
    ): AccountProfile =
        runAccountProfileRequest(expectedUserId, requestScope) {
            api.updateProfile(displayName, avatarStyle, avatarDataUrl, it)
        }

    /**
     * Runs on Main.immediate, so the identity checks and the state update happen on the main
     * thread.
     */
    private suspend fun updateAccountProfile(
        expectedUserId: String? = _state.value.user?.id,
        requestScope: MembershipRequestScope = api.captureMembershipScope(),
        operation: suspend (MembershipRequestScope) -> AccountProfileResponse
    ): AccountProfile = withContext(Dispatchers.Main.immediate) {
        // A null or blank expected id fails before any request.
        if (expectedUserId.isNullOrBlank()) error("请先登录")
        fun AppState.sameRequestIdentity() =
            user?.id == expectedUserId &&
                store.token == requestScope.token &&
                store.baseUrl == requestScope.baseUrl
        if (!_state.value.sameRequestIdentity()) throw CancellationException("账号已切换")
        val response = try {
            operation(requestScope)
        } catch (error: Exception) {
            // Logs out only when the session error belongs to the identity still signed in.
            if (_state.value.sameRequestIdentity() && error.invalidatesSession()) {
                logout("登录状态已失效，请重新登录")
            }
            throw error
        }
        if (!_state.value.sameRequestIdentity()) throw CancellationException("账号已切换")
        var result: AccountProfile? = null
        // update may run its lambda more than once under contention; result is set on every run.
        _state.update { current ->
            result = response.profile
            // If the user logged out meanwhile, the profile is dropped while the fetched profile
            // is still returned.
            if (current.user == null) current else current.copy(accountProfile = response.profile)
        }
        result ?: error("账号资料已更新，请重试")
    }

    /**
     * Needs a user with an id and a selected device; otherwise it returns without touching state.
     */
    suspend fun refreshNewUserTaskProgress() {
        val currentUser = _state.value.user ?: return
        val userId = currentUser.id ?: return
        val deviceId = _state.value.selectedDevice?.id ?: return
        // The generation is incremented per call, so only the newest request may write its
        // progress.
        val ticket = NewUserTaskTicket(
            userId, api.captureMembershipScope(), deviceId, ++newUserTaskGeneration
        )
        // Shows a loading placeholder tied to this account and device before the request starts.
        _state.value = _state.value.copy(newUserTaskProgress = NewUserTaskProgress(
            accountId = userId, deviceId = deviceId, loading = true
        ))
        try {
            val progress = api.newUserTaskProgress(userId, deviceId, ticket.scope)
            if (isNewUserTaskCurrent(ticket)) _state.value = _state.value.copy(newUserTaskProgress = progress)
        } catch (error: CancellationException) {
            // A cancelled but still current request leaves an error instead of a loading state
            // that never ends, and the cancellation is then rethrown.
            if (isNewUserTaskCurrent(ticket)) {
                _state.value = _state.value.copy(newUserTaskProgress = NewUserTaskProgress(
                    accountId = userId,
                    deviceId = deviceId,
                    error = "任务进度同步已中断，请重试。"
                ))
            }
            throw error
        } catch (error: Exception) {
            if (isNewUserTaskCurrent(ticket)) {
                // A session error logs out; any other error is stored with the account and device
                // it belongs to.
                if (error.invalidatesSession()) logout(error.userMessage()) else {
                    _state.value = _state.value.copy(newUserTaskProgress = NewUserTaskProgress(
                        accountId = userId,
                        deviceId = deviceId,
                        error = error.userMessage()
                    ))
                }
            }
        }
    }

    /** Called by the new-user task screen each time it comes back to RESUMED. */
    suspend fun refreshNewUserTaskProgressIfResumed() = refreshNewUserTaskProgress()

    // A new-user task result only applies while account, membership scope, device and generation are unchanged.
    private fun isNewUserTaskCurrent(ticket: NewUserTaskTicket): Boolean =
        ticket.isCurrent(
            _state.value.user?.id,
            api.captureMembershipScope(),
            _state.value.selectedDevice?.id,
            newUserTaskGeneration,
        )

    /**
     * Does nothing without a user, while a check-in is running, or when today is already checked
     * in.
     */
    fun checkInSpiritPower(): Job = viewModelScope.launch {
        val accountId = _state.value.user?.id ?: return@launch
        if (_state.value.isCheckingInSpiritPower) return@launch
        // Falls back to energy when spiritPower is absent.
        val spiritPower = _state.value.user?.spiritPower ?: _state.value.user?.energy
        if (spiritPower?.checkedInToday == true) return@launch
        val accountOperation = AccountOperation(accountId, api.captureMembershipScope())
        _state.value = _state.value.copy(isCheckingInSpiritPower = true)
        try {
            // The start time is taken before the request; confirmedPower and checkInConfirmedDay
            // use it together with the completion time.
            val checkInStartedAt = Instant.now()
            // execute takes the current user id and scope as suppliers, so it can compare them
            // with the operation.
            val response = accountOperation.execute({ _state.value.user?.id }, api::captureMembershipScope, api::checkInSpiritPower)
            // A response that shows neither checkedInToday nor alreadyCheckedIn is treated as
            // unconfirmed and reaches the error branch below.
            if (response.spiritPower.checkedInToday != true && response.alreadyCheckedIn != true) {
                throw IllegalStateException("签到状态暂未确认，请重试。")
            }
            val checkInCompletedAt = Instant.now()
            val power = response.confirmedPower(checkInCompletedAt, checkInStartedAt)
            // Without a boundary hour in the response, the product day boundary is 4.
            confirmedCheckIn = ConfirmedSpiritCheckIn(
                account = accountOperation,
                productDay = checkInConfirmedDay(response, checkInStartedAt),
                boundaryHour = power.productDayBoundaryHour ?: 4,
            )
            // Invalidating user reads stops a me() request started before the check-in from
            // overwriting the new power.
            userReadRevision.invalidate()
            val message = spiritCheckInMessage(response)
            _state.value = _state.value.copy(
                user = _state.value.user?.copy(spiritPower = power),
                spiritPowerMessage = message,
                error = null,
                isCheckingInSpiritPower = false,
            )
            // The user is refetched first; inventory is loaded only if the same account is still
            // signed in afterwards.
            refreshCurrentUser()
            if (accountOperation.isCurrent(_state.value.user?.id, api.captureMembershipScope())) {
                loadSpiritPowerItems()
            }
        } catch (cancellation: CancellationException) {
            // The in-progress flag is cleared only for the same account; after a switch the state
            // has already been reset.
            if (accountOperation.isCurrent(_state.value.user?.id, api.captureMembershipScope())) {
                _state.value = _state.value.copy(isCheckingInSpiritPower = false)
            }
            throw cancellation
        } catch (error: Exception) {
            if (accountOperation.isCurrent(_state.value.user?.id, api.captureMembershipScope())) {
                if (error.invalidatesSession()) {
                    logout(error.userMessage())
                } else {
                    _state.value = _state.value.copy(spiritPowerMessage = error.userMessage(), isCheckingInSpiritPower = false)
                }
            }
        }
    }

    /** The daily spirit power task is the check-in; claiming it checks in. */
    fun claimSpiritPowerTask(): Job = checkInSpiritPower()

    fun loadSpiritPowerItems(): Job = viewModelScope.launch {
        val accountId = _state.value.user?.id ?: return@launch
        val startedScope = api.captureMembershipScope()
        // The ticket is invalidated on logout, so a late inventory response for the old account is
        // dropped.
        val request = inventoryRevision.begin(accountId, startedScope)
        _state.value = _state.value.copy(spiritPowerItemsError = null)
        try {
            val inventory = api.spiritPowerItems(startedScope)
            if (inventoryRevision.isCurrent(request, _state.value.user?.id, api.captureMembershipScope())) {
                _state.value = _state.value.copy(spiritPowerItems = inventory, spiritPowerItemsError = null)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (inventoryRevision.isCurrent(request, _state.value.user?.id, api.captureMembershipScope())) {
                if (error.invalidatesSession()) {
                    logout("登录状态已失效，请重新登录")
                } else {
                    _state.value = _state.value.copy(
                        spiritPowerItemsError = error.userMessage(),
                    )
                }
            }
        }
    }

    fun redeemSpiritPowerItem(itemId: String) = viewModelScope.launch {
        val item = _state.value.spiritPowerItems.firstOrNull { it.id == itemId }
        val currentSpiritPower = _state.value.user?.spiritPower ?: _state.value.user?.energy
        // The local check blocks the request when the power or item state does not allow use; the
        // user is asked to refresh and retry.
        if (!canUseSpiritDewItem(currentSpiritPower, item)) {
            _state.value = _state.value.copy(
                error = "\u5f53\u524d\u7075\u529b\u6216\u9053\u5177\u72b6\u6001\u6682\u4e0d\u652f\u6301\u4f7f\u7528\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002"
            )
            return@launch
        }
        val operationUserId = _state.value.user?.id
        val operationScope = api.captureMembershipScope()
        runCatching { api.useSpiritPowerItem(itemId, operationScope) }
            .onSuccess { response ->
                if (_state.value.user?.id != operationUserId || api.captureMembershipScope() != operationScope) {
                    return@onSuccess
                }
                // refreshCurrentUser suspends, so the identity is checked again before the message
                // is set.
                refreshCurrentUser()
                if (_state.value.user?.id != operationUserId || api.captureMembershipScope() != operationScope) {
                    return@onSuccess
                }
                _state.value = _state.value.copy(
                    user = _state.value.user,
                    spiritPowerMessage = spiritUseMessage(response),
                    error = null
                )
                // The inventory is reloaded so the used item's count updates.
                loadSpiritPowerItems()
            }
            .onFailure { failure ->
                if (_state.value.user?.id != operationUserId || api.captureMembershipScope() != operationScope) {
                    return@onFailure
                }
                _state.value = _state.value.copy(error = failure.userMessage())
            }
    }

    fun updateBaseUrl(value: String): Boolean {
        val validUrl = runCatching { require(URL(value).protocol == "https") }
        if (validUrl.isFailure) {
            _state.value = _state.value.copy(authMessage = "\u63a5\u53e3\u5730\u5740\u65e0\u6548")
            return false
        }
        // The logout callback passed here shows a message that the server address was saved and
        // asks the user to sign in again.
        store.replaceServerAfterLogout(value) {
            logout("\u670d\u52a1\u7aef\u5730\u5740\u5df2\u4fdd\u5b58\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55")
        }
        return true
    }

    fun clearSpiritPowerMessage() {
        _state.value = _state.value.copy(spiritPowerMessage = null)
    }

    fun logout(message: String? = null) {
        // Captured before clearSession so the server logout below still carries the old token and
        // base URL.
        val operationScope = api.captureMembershipScope()
        checkout.clearAccount()
        userReadRevision.invalidate()
        profileRevision.invalidate()
        inventoryRevision.invalidate()
        membershipReadRevision.invalidate()
        // Bumping both generations makes pending home loads and socket callbacks discard their
        // results.
        homeLoadGeneration++
        socketGeneration++
        socket?.cancel()
        reconnectJob?.cancel()
        api.invalidateDiarySession()
        store.clearSession()
        // Every field returns to its AppState default; only the message survives.
        _state.value = AppState(loading = false, restoring = false, authMessage = message)
        viewModelScope.launch {
            try {
                // TimeoutCancellationException is a subclass of CancellationException, so it must
                // be caught before the general rethrow; otherwise a slow server would cancel this
                // coroutine with an error.
                api.logout(operationScope)
            } catch (e: TimeoutCancellationException) {
                // The local session is already cleared; a slow server logout is ignored.
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Server-side logout failures do not block the local logout.
            }
        }
    }

    fun deleteAccount(done: (Boolean) -> Unit = {}): Job {
        // The account and scope are captured before launching, so the deletion runs against the
        // account that requested it.
        val operation = AccountOperation(_state.value.user?.id, api.captureMembershipScope())
        return viewModelScope.launch {
            AccountDeletion(operation, this@BaizeViewModel, done)(this)
        }
    }

    fun updatePassword(oldPassword: String, newPassword: String, confirmPassword: String, done: (Boolean) -> Unit = {}): Job {
        // The account and scope are captured synchronously, before the coroutine starts, as
        // deleteAccount does.
        val operation = AccountOperation(_state.value.user?.id, api.captureMembershipScope())
        return viewModelScope.launch {
            performPasswordUpdate(operation, done, oldPassword, newPassword, confirmPassword)
        }
    }

    internal fun subscribe(device: BaizeDevice) {
        // In visual preview no socket is opened. With a signed-in user, subscribeSelectedDevice
        // runs with the current home generation.
        if (isVisualPreview) {
            val operation = _state.value.user?.id?.let { AccountOperation(it, api.captureMembershipScope()) }
            if (operation != null) {
                val generation = homeLoadGeneration
                viewModelScope.launch {
                    subscribeSelectedDevice(operation, generation, device)
                }
            }
            return
        }
        // Marks the device's telemetry as changed before the socket starts, so REST reads captured
        // earlier are resolved with that in mind.
        telemetryRevision.changed(device.id)
        // Callbacks capture this value, and events or reconnects from a replaced socket see a
        // newer generation.
        val generation = ++socketGeneration
        // Cancels the previous socket and any pending reconnect before opening the new one, so
        // only one subscription is active.
        socket?.cancel()
        reconnectJob?.cancel()
        socket = api.subscribeDevice(
            device.id,
            { event -> viewModelScope.launch { applyRealtimeEvent(generation, device, event) } },
            { viewModelScope.launch { replaceAndReconnect(generation, device) } }
        )
    }

    internal fun applyEvent(event: DeviceRealtimeEvent) {
        val selectedDevice = _state.value.selectedDevice ?: return
        // An event addressed to another device, by id or by its embedded device, is ignored.
        if (event.deviceId != null && event.deviceId != selectedDevice.id) return
        if (event.device != null && event.device.id != selectedDevice.id) return
        // An event with neither a device nor a payload carries nothing to apply.
        if (event.device == null && event.payload == null) return
        // Marked before replacing, so a REST refresh captured earlier does not overwrite this
        // realtime data.
        telemetryRevision.changed(selectedDevice.id)
        replaceDevice(selectedDevice.applying(event))
    }

    internal fun replaceDevice(device: BaizeDevice) {
        // Replaces the entry with the same id and leaves the list unchanged when none matches. The
        // selection is swapped only when its id matches: replacing d2 while d1 is selected updates
        // the list but keeps d1 selected.
        val nextDevices = _state.value.devices.map { if (it.id == device.id) device else it }
        val nextSelection = _state.value.selectedDevice?.takeIf { it.id == device.id }?.let { device }
            ?: _state.value.selectedDevice
        _state.value = _state.value.copy(devices = nextDevices, selectedDevice = nextSelection)
    }

    override fun onCleared() {
        // Bumping the generation makes socket callbacks still queued see a mismatch;
        // viewModelScope itself is cancelled by the framework when the view model is cleared.
        socketGeneration++
        socket?.cancel()
        super.onCleared()
    }
}
