/*
 * Wraps the app backend's HTTP and WebSocket endpoints for accounts, billing, devices, memories,
 * dialogues and diaries. Each public call builds a path and body, then passes through the inline
 * request wrapper, which runs the work on the IO dispatcher. A membership scope made from the
 * stored base URL and token picks the account a call acts as. Login-style calls write the returned
 * token into the store, so the scopes and Authorization headers built after them use it. Diary
 * details sit in an in-memory cache tied to an account scope and a generation counter, both
 * guarded by one lock, and any change of account or session empties the cache. The top-level
 * functions check diary wire data against the V2 or legacy contract and turn it into page, item,
 * detail and selected-day models.
 */
package com.garnonex.baize.data

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.IOException
import java.net.URLEncoder
import java.text.BreakIterator
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The default client allows 15 seconds to connect and 30 seconds per read; the store supplies the
 * base URL and the bearer token for every request built here.
 */
class BaizeApi(@PublishedApi internal val store: ApiSessionState, @PublishedApi internal val client: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()
) {
    /**
     * Size cap for eye-theme preview downloads, 2 × 1024 × 1024 = 2,097,152 bytes, checked both
     * against the declared length and against the bytes actually read.
     */
    private companion object { const val EYE_THEME_PREVIEW_MAX_BYTES = 2L * 1024L * 1024L }

    /**
     * Snapshot taken when a diary-related call starts; as a data class it compares by value, so a
     * later check can tell whether the account or the cache generation has moved on since then.
     */
    private data class DiaryRequest(
        val account: MembershipRequestScope,
        val generation: Long,
    )

    /**
     * Maps camelCase Kotlin properties to snake_case JSON keys, and routes three wire types
     * through their own deserializers instead of plain reflection.
     */
    @PublishedApi internal val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(UserSpiritPower::class.java, UserSpiritPowerDeserializer())
        .registerTypeAdapter(
            DiaryWireItem::class.java,
            DiaryWireItemDeserializer(),
        )
        .registerTypeAdapter(
            DiaryWireDetail::class.java,
            DiaryWireDetailDeserializer(),
        )
        .create()
    /**
     * Media type used when a telemetry body is serialized by hand in enqueueApiMetric.
     */
    @PublishedApi internal val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * Keys have the form "deviceId::diaryId" (see diaryCacheKey), which lets diaryPage pick out
     * one device's entries by prefix.
     */
    private val diaryDetailCache = ConcurrentHashMap<String, DiaryDetail>()
    private val diaryCacheLock = Any()
    /**
     * Bumped each time the cache is reset; a request that began under an older value is treated as
     * stale. Read and written only while diaryCacheLock is held.
     */
    private var diaryCacheGeneration = 0L
    /**
     * Account the cached details belong to; null after an explicit invalidation, so the next
     * beginDiaryRequest always counts as a change and resets.
     */
    private var diaryCacheScope: MembershipRequestScope? = null

    /**
     * Empties the cache and bumps the generation, so every diary or fortune call still in flight
     * fails its later currency check with a CancellationException.
     */
    fun invalidateDiarySession() {
        synchronized(diaryCacheLock) {
            diaryDetailCache.clear()
            diaryCacheScope = null
            diaryCacheGeneration += 1
        }
    }

    /**
     * Resets the cache whenever the current base URL or token differs from the cached scope.
     * Example: after a login changes the token, the next call clears the entries and moves the
     * generation from n to n + 1. Returns the scope and generation as they stand after that check.
     */
    private fun beginDiaryRequest(): DiaryRequest = synchronized(diaryCacheLock) {
        val scope = captureMembershipScope()
        if (scope != diaryCacheScope) {
            diaryDetailCache.clear()
            diaryCacheScope = scope
            diaryCacheGeneration += 1
        }
        DiaryRequest(scope, diaryCacheGeneration)
    }

    /**
     * Current only if no reset happened since the request began and the store still holds the same
     * base URL and token; callers hold diaryCacheLock while checking.
     */
    private fun isCurrentDiaryRequest(request: DiaryRequest): Boolean = request.generation == diaryCacheGeneration &&
        request.account == captureMembershipScope()

    /**
     * Uses CancellationException so a session change looks like an ordinary coroutine cancellation
     * to the callers rather than like a server error.
     */
    private fun requireCurrentDiaryRequest(request: DiaryRequest) {
        if (!isCurrentDiaryRequest(request)) throw CancellationException("Diary session changed")
    }

    /**
     * The returned token is written to the store right away, so later scopes and request headers
     * act as the new session.
     */
    suspend fun demoLogin(): LoginResponse =
        post<LoginResponse>("/api/app/demo-login", emptyMap<String, Any>()).also { store.token = it.token }

    suspend fun login(phone: String, password: String): LoginResponse =
        post<LoginResponse>("/api/app/login", mapOf("phone" to phone, "password" to password)).also { store.token = it.token }

    suspend fun register(phone: String, code: String, password: String, confirmPassword: String, nickname: String): LoginResponse =
        post<LoginResponse>(
            "/api/app/register",
            mapOf(
                "phone" to phone,
                "code" to code,
                "password" to password,
                "confirm_password" to confirmPassword,
                "nickname" to nickname,
            ),
        ).also { store.token = it.token }

    /**
     * Sends the code only and leaves the stored token alone; purpose defaults to "login".
     */
    suspend fun sendSmsCode(phone: String, purpose: String = "login"): SmsCodeSendResponse =
        post<SmsCodeSendResponse>("/api/app/auth/sms/send", SmsCodeSendRequest(phone, purpose))

    /**
     * Like login, a successful verification replaces the stored token with the one in the
     * response.
     */
    suspend fun verifySmsCode(phone: String, code: String, nickname: String): LoginResponse =
        post<LoginResponse>("/api/app/auth/sms/verify", SmsCodeVerifyRequest(phone, code, nickname)).also { store.token = it.token }

    /**
     * Leaves the stored token unchanged; the caller must log in again to get a session.
     */
    suspend fun resetPassword(phone: String, code: String, newPassword: String, confirmPassword: String): UnitResponse =
        post<UnitResponse>(
            "/api/app/auth/password/reset",
            mapOf(
                "phone" to phone,
                "code" to code,
                "new_password" to newPassword,
                "confirm_password" to confirmPassword,
            ),
        )

    /**
     * The raw crash JSON is parsed into a generic map first, so malformed input throws from Gson
     * before any network call is made.
     */
    suspend fun reportCrash(rawPayload: String): UnitResponse {
        val payload: Map<*, *> = gson.fromJson(rawPayload, Map::class.java)
        return post("/api/app/telemetry/crash", payload)
    }

    /**
     * The device id is URL-encoded and added as a query only when it is non-blank; a null scope is
     * passed on as is.
     */
    suspend fun me(scope: MembershipRequestScope? = null, deviceId: String? = null): BaizeUser {
        val suffix = if (deviceId.isNullOrBlank()) "" else "?device_id=${URLEncoder.encode(deviceId, "UTF-8")}"
        return request<BaizeUser>("/api/app/me$suffix", "GET", null, scope, emptyMap())
    }
    /**
     * A default scope is captured when the call is made, so a token change while the request runs
     * does not switch the account it acts on.
     */
    suspend fun deleteAccount(scope: MembershipRequestScope = captureMembershipScope()): UnitResponse =
        request<UnitResponse>("/api/app/me", "DELETE", mapOf("confirmation" to ""), scope, emptyMap())

    suspend fun updatePassword(oldPassword: String, newPassword: String, confirmPassword: String, scope: MembershipRequestScope = captureMembershipScope()): PasswordUpdateResponse =
        request<PasswordUpdateResponse>(
            "/api/app/me/password",
            "POST",
            mapOf(
                "old_password" to oldPassword,
                "new_password" to newPassword,
                "confirm_password" to confirmPassword,
            ),
            scope,
            emptyMap(),
        )
    suspend fun supportTickets(accountScope: MembershipRequestScope = captureMembershipScope()): List<SupportTicket> =
        request<SupportTicketListResponse>("/api/app/support/tickets", "GET", null, accountScope, emptyMap()).items
    suspend fun createSupportTicket(
        category: String,
        subject: String,
        message: String,
        deviceId: String,
        accountScope: MembershipRequestScope = captureMembershipScope(),
    ): SupportTicket =
        request<SupportTicket>(
            "/api/app/support/tickets",
            "POST",
            mapOf(
                "category" to category,
                "subject" to subject,
                "message" to message,
                "device_id" to deviceId,
            ),
            accountScope,
            emptyMap(),
        )
    /**
     * Goes through requestRaw and returns the response body as plain text instead of a parsed
     * object.
     */
    suspend fun exportAccountData(scope: MembershipRequestScope = captureMembershipScope()): String = requestRaw("/api/app/me/export", scope)

    /**
     * Reads the store's base URL and token at this moment; the value is compared by equality all
     * over this class to spot account switches.
     */
    fun captureMembershipScope(): MembershipRequestScope = MembershipRequestScope(store.baseUrl, store.token)

    /**
     * Does nothing without a token, and gives up after 5 seconds by throwing the timeout's
     * cancellation exception.
     */
    suspend fun logout(scope: MembershipRequestScope) {
        if (scope.token.isNullOrBlank()) return
        withTimeout(5_000) {
            request<UnitResponse>("/api/app/logout", "POST", emptyMap<String, Any>(), scope, emptyMap())
        }
    }

    suspend fun dailyFortune(scope: MembershipRequestScope = captureMembershipScope()): DailyFortuneResponse =
        fortuneRequest("/api/app/fortune/today", "GET", scope)

    suspend fun drawDailyFortune(scope: MembershipRequestScope = captureMembershipScope()): DailyFortuneResponse =
        fortuneRequest("/api/app/fortune/draw", "POST", scope)

    /**
     * Shares the diary session checks so that a fortune answer fetched for one account is never
     * handed back after the account has changed.
     */
    private suspend fun fortuneRequest(
        path: String,
        method: String,
        scope: MembershipRequestScope,
    ): DailyFortuneResponse {
        // Starting a diary request may clear the diary cache if the store's account differs from
        // the last one seen.
        val diaryRequest = beginDiaryRequest()
        // The caller's scope must match the store's current account before the call is sent; an
        // older scope is refused up front.
        if (diaryRequest.account != scope) throw CancellationException("Account changed")
        // POST sends an empty JSON object while GET sends no body; the no-cache header asks for a
        // fresh answer.
        return try {
            val response = request<DailyFortuneResponse>(
                path,
                method,
                if (method == "POST") emptyMap<String, Any>() else null,
                scope,
                mapOf("Cache-Control" to "no-cache"),
            )
            // Stops here if the coroutine was cancelled while the response was on its way, before
            // the session check and validation run.
            currentCoroutineContext().ensureActive()
            synchronized(diaryCacheLock) { requireCurrentDiaryRequest(diaryRequest) }
            response.validated()
        } catch (exception: Exception) {
            synchronized(diaryCacheLock) { requireCurrentDiaryRequest(diaryRequest) }
            throw exception
        }
    }
    suspend fun identityStatus(scope: MembershipRequestScope = captureMembershipScope()): IdentityStatus =
        parseIdentityStatus(request<JsonElement>("/api/app/identity", "GET", null, scope, emptyMap()))

    suspend fun verifyIdentity(
        name: String,
        id: String,
        consent: Boolean,
        purpose: String,
        scope: MembershipRequestScope,
    ): IdentityStatus {
        // Input is checked locally first, and only "initial" and "correction" are accepted as
        // purposes; a failure throws a 400 ApiException with no network call.
        if (!validIdentityInput(name, id) || purpose !in setOf("initial", "correction")) {
            throw ApiException(400, "", "identity_invalid_input")
        }
        if (!consent) throw ApiException(400, "", "identity_consent_required")
        // Sends the name trimmed and the id upper-cased with Locale.ROOT, so lower-case letters in
        // the id reach the server in upper case whatever the device locale.
        return parseIdentityStatus(request<JsonElement>(
            "/api/app/identity/verify", "POST",
            mapOf("name" to name.trim(), "id_number" to id.uppercase(Locale.ROOT), "consent" to true,
                "consent_version" to IDENTITY_CONSENT_VERSION, "purpose" to purpose),
            scope,
            emptyMap(),
        ))
    }

    suspend fun minorMode(scope: MembershipRequestScope = captureMembershipScope()): MinorMode =
        parseMinorMode(request<JsonElement>("/api/app/minor-mode", "GET", null, scope, emptyMap()))

    /**
     * Both PINs must pass the format check before they are compared, so a badly formed pair
     * reports pin_invalid rather than pin_mismatch.
     */
    suspend fun enableMinorMode(pin: String, confirmation: String, revision: Long, scope: MembershipRequestScope): MinorMode {
        if (!validMinorModePin(pin) || !validMinorModePin(confirmation)) throw ApiException(400, "", "minor_mode_pin_invalid")
        if (pin != confirmation) throw ApiException(400, "", "minor_mode_pin_mismatch")
        // The caller's last seen revision is sent as expected_revision together with the PIN and
        // its confirmation.
        return parseMinorMode(request<JsonElement>("/api/app/minor-mode/enable", "POST",
            mapOf("pin" to pin, "pin_confirmation" to confirmation, "expected_revision" to revision), scope, emptyMap()))
    }

    suspend fun disableMinorMode(pin: String, revision: Long, scope: MembershipRequestScope): MinorMode {
        if (!validMinorModePin(pin)) throw ApiException(400, "", "minor_mode_pin_invalid")
        return parseMinorMode(request<JsonElement>("/api/app/minor-mode/disable", "POST",
            mapOf("pin" to pin, "expected_revision" to revision), scope, emptyMap()))
    }
    suspend fun membership(scope: MembershipRequestScope = captureMembershipScope()): MembershipResponse =
        request<MembershipResponse>("/api/app/membership?client_platform=android", "GET", null, scope, emptyMap())

    suspend fun refreshMembership(scope: MembershipRequestScope = captureMembershipScope()): MembershipResponse =
        request<MembershipResponse>("/api/app/membership/refresh?client_platform=android", "POST", emptyMap<String, Any>(), scope, emptyMap())

    /**
     * The cursor starts the query with "?" here, because the history path has no query of its own.
     */
    suspend fun membershipHistory(cursor: String? = null, scope: MembershipRequestScope = captureMembershipScope()): MembershipHistoryPage {
        val suffix = if (cursor == null) "" else "?cursor=${URLEncoder.encode(cursor, "UTF-8")}"
        return request<MembershipHistoryPage>("/api/app/billing/history$suffix", "GET", null, scope, emptyMap())
    }

    suspend fun membershipSync(syncId: String, scope: MembershipRequestScope = captureMembershipScope()): BillingSyncResult =
        request<BillingSyncResult>(
            "/api/app/billing/syncs/${URLEncoder.encode(syncId, "UTF-8")}?client_platform=android",
            "GET",
            null,
            scope,
            emptyMap(),
        )

    suspend fun androidBillingCatalog(scope: MembershipRequestScope = captureMembershipScope()): AndroidBillingCatalog =
        request<AndroidBillingCatalog>("/api/app/billing/catalog?client_platform=android", "GET", null, scope, emptyMap())

    /**
     * The attempt's idempotency key is sent as a header, so repeating the same attempt reuses one
     * key.
     */
    suspend fun createBillingOrder(attempt: CheckoutAttempt, scope: MembershipRequestScope): BillingOrderResponse =
        request<BillingOrderResponse>(
            "/api/app/billing/orders",
            "POST",
            mapOf("provider" to attempt.provider, "plan_id" to attempt.planId, "catalog_revision" to attempt.catalogRevision),
            scope,
            mapOf("Idempotency-Key" to attempt.idempotencyKey),
        )

    /**
     * With refresh the call becomes a POST to ".../refresh" with an empty body; without it, a GET
     * of the order. The id is URL-encoded.
     */
    suspend fun billingOrder(id: String, refresh: Boolean, scope: MembershipRequestScope): BillingOrderResponse =
        request<BillingOrderResponse>(
            "/api/app/billing/orders/${URLEncoder.encode(id, "UTF-8")}${if (refresh) "/refresh" else ""}",
            if (refresh) "POST" else "GET",
            if (refresh) emptyMap<String, Any>() else null,
            scope,
            emptyMap(),
        )

    /**
     * The cursor is joined with "&" because the path already has the state=pending query.
     */
    suspend fun pendingBillingOrders(cursor: String?, scope: MembershipRequestScope): BillingOrderPage {
        val suffix = if (cursor == null) "" else "&cursor=${URLEncoder.encode(cursor, "UTF-8")}"
        return request<BillingOrderPage>("/api/app/billing/orders?state=pending$suffix", "GET", null, scope, emptyMap())
    }

    suspend fun redeemMembership(code: String, scope: MembershipRequestScope = captureMembershipScope()): MembershipResponse =
        request<MembershipResponse>(
            "/api/app/membership/redeem",
            "POST",
            mapOf("code" to code.trim(), "client_platform" to "android"),
            scope,
            emptyMap(),
        )

    suspend fun profile(scope: MembershipRequestScope = captureMembershipScope()): AccountProfileResponse =
        request<AccountProfileResponse>("/api/app/profile", "GET", null, scope, emptyMap())

    /**
     * Both require checks throw IllegalArgumentException before any request when the name is
     * invalid or the style is outside the four allowed values.
     */
    suspend fun updateProfile(displayName: String, avatarStyle: String, avatarDataUrl: String?, scope: MembershipRequestScope = captureMembershipScope()): AccountProfileResponse {
        require(validProfileName(displayName)) { "显示昵称需为 1–20 个字符" }
        require(avatarStyle in setOf("blue", "sage", "sand", "rose")) { "请选择头像颜色" }
        // A JsonObject is built by hand so that a missing avatar is added as an explicit JsonNull
        // rather than left out of the object.
        val body = JsonObject().apply {
            addProperty("display_name", displayName.trim())
            addProperty("avatar_style", avatarStyle)
            add("avatar_data_url", avatarDataUrl?.let(::JsonPrimitive) ?: JsonNull.INSTANCE)
        }
        return request<AccountProfileResponse>("/api/app/profile", "PATCH", body, scope, emptyMap())
    }

    suspend fun membershipRedemptions(scope: MembershipRequestScope = captureMembershipScope()): List<MembershipRedemption> =
        request<MembershipRedemptionList>("/api/app/membership/redemptions", "GET", null, scope, emptyMap()).items

    suspend fun checkInSpiritPower(scope: MembershipRequestScope = captureMembershipScope()): SpiritPowerActionResponse =
        request<SpiritPowerActionResponse>("/api/app/spirit-power/check-in", "POST", emptyMap<String, Any>(), scope, emptyMap())

    suspend fun spiritPowerItems(scope: MembershipRequestScope = captureMembershipScope()): List<SpiritDewItem> =
        request<SpiritPowerItemListResponse>("/api/app/spirit-power/items", "GET", null, scope, emptyMap()).items

    suspend fun useSpiritPowerItem(itemId: String, scope: MembershipRequestScope = captureMembershipScope()): SpiritPowerActionResponse =
        request<SpiritPowerActionResponse>("/api/app/spirit-power/items/use", "POST", mapOf("item_id" to itemId), scope, emptyMap())

    /**
     * These device calls pass no scope, unlike the calls above that default to a captured one.
     */
    suspend fun devices(): List<BaizeDevice> = request<DeviceListResponse>("/api/app/devices", "GET", null).items
    suspend fun bindDevice(code: String): BaizeDevice = request<BaizeDevice>("/api/app/devices/bind", "POST", mapOf("device_code" to code))

    suspend fun provisioningStatus(identity: BaizeProvisioningIdentity): ProvisioningStatusResponse =
        request<ProvisioningStatusResponse>(
            "/api/app/devices/provisioning-status",
            "POST",
            ProvisioningStatusRequest(identity.sourceDeviceId, identity.clientId),
        )

    suspend fun device(id: String, scope: MembershipRequestScope? = null): BaizeDevice =
        request<BaizeDevice>("/api/app/devices/$id", "GET", null, scope, emptyMap())
    suspend fun refreshStatus(id: String): BaizeDevice =
        request<BaizeDevice>("/api/app/devices/$id/refresh-status", "POST", emptyMap<String, Any>())
    suspend fun connection(id: String): DeviceConnectionDiagnostic =
        request<DeviceConnectionDiagnostic>("/api/app/devices/$id/connection", "GET", null)
    suspend fun settings(id: String, scope: MembershipRequestScope = captureMembershipScope()): DeviceSettings =
        request<DeviceSettings>("/api/app/devices/$id/settings", "GET", null, scope, emptyMap())

    suspend fun updateCompanionNames(id: String, names: CompanionNamesUpdate, scope: MembershipRequestScope = captureMembershipScope()): DeviceSettings {
        // The nickname key is always sent, even when null, while user_call_name is added only when
        // a value is present.
        val body = mutableMapOf<String, String?>("baize_nickname" to names.baizeNickname)
        names.userCallName?.let { body["user_call_name"] = it }
        return request<DeviceSettings>("/api/app/devices/$id/settings", "PUT", body, scope, emptyMap())
    }

    suspend fun updateHardwareSettings(id: String, speakerVolume: Int? = null, screenBrightness: Int? = null, scope: MembershipRequestScope = captureMembershipScope()): DeviceSettings =
        request<DeviceSettings>("/api/app/devices/$id/settings", "PUT", HardwareSettingsUpdate(speakerVolume, screenBrightness), scope, emptyMap())
    suspend fun memories(id: String, accountScope: MembershipRequestScope = captureMembershipScope()): List<BaizeMemory> =
        request<MemoryListResponse>("/api/app/devices/$id/memories", "GET", null, accountScope, emptyMap()).items

    suspend fun memoryPage(id: String, limit: Int = 50, cursor: String? = null, accountScope: MembershipRequestScope = captureMembershipScope()): MemoryListResponse {
        // Only an empty cursor is dropped here, and the value is encoded with queryValue so spaces
        // become %20.
        val cursorQuery = cursor?.takeIf { it.isNotEmpty() }?.let { "&cursor=${queryValue(it)}" }.orEmpty()
        return request<MemoryListResponse>("/api/app/devices/$id/memories?limit=$limit$cursorQuery", "GET", null, accountScope, emptyMap())
    }

    /**
     * Pages through the device's memories with the default page size until the id turns up.
     * Returns null if a page is not in the "items" representation or if the pages run out.
     */
    suspend fun memoryItem(id: String, memoryId: String, accountScope: MembershipRequestScope = captureMembershipScope()): BaizeMemory? {
        val seenCursors = mutableSetOf<String>()
        var cursor: String? = null
        while (true) {
            val page = memoryPage(id, cursor = cursor, accountScope = accountScope)
            if (page.representation != "items") return null
            page.items.firstOrNull { it.id == memoryId }?.let { return it }
            val nextCursor = page.nextCursor
            // A cursor seen before means the server is looping. Example: cursors a, b, then a
            // again, and the third add fails and throws instead of paging forever.
            if (nextCursor != null && !seenCursors.add(nextCursor)) {
                throw ApiException(0, "暂时无法读取最新记忆，请稍后重试。")
            }
            cursor = nextCursor ?: return null
        }
    }

    suspend fun updateMemory(id: String, memoryId: String, content: String, expectedRevision: String, accountScope: MembershipRequestScope = captureMembershipScope()): BaizeMemory =
        request<BaizeMemory>(
            "/api/app/devices/$id/memories/$memoryId",
            "PUT",
            UpdateMemoryRequest(content, expectedRevision),
            accountScope,
            emptyMap(),
        )

    /**
     * Sends the expected revision in the DELETE body; the overload below deletes with no body at
     * all.
     */
    suspend fun deleteMemory(deviceId: String, memoryId: String, expectedRevision: String, accountScope: MembershipRequestScope = captureMembershipScope()) {
        request<UnitResponse>("/api/app/devices/$deviceId/memories/$memoryId", "DELETE", MemoryRevisionRequest(expectedRevision), accountScope, emptyMap())
    }

    suspend fun createMemory(id: String, content: String, type: String, scope: String, accountScope: MembershipRequestScope = captureMembershipScope()): BaizeMemory =
        request<BaizeMemory>("/api/app/devices/$id/memories", "POST", CreateMemoryRequest(content, type, scope), accountScope, emptyMap())

    /**
     * Same path as the overload above but sends no revision, so nothing is checked against the
     * current version.
     */
    suspend fun deleteMemory(deviceId: String, memoryId: String, accountScope: MembershipRequestScope = captureMembershipScope()) {
        request<UnitResponse>("/api/app/devices/$deviceId/memories/$memoryId", "DELETE", null, accountScope, emptyMap())
    }

    suspend fun dialoguePage(id: String, limit: Int = 30, cursor: String? = null, accountScope: MembershipRequestScope = captureMembershipScope()): DialogueListResponse {
        val cursorQuery = cursor?.takeIf { it.isNotBlank() }?.let { "&cursor=${queryValue(it)}" }.orEmpty()
        val response = request<DialogueListResponse>("/api/app/devices/$id/dialogues?limit=$limit$cursorQuery", "GET", null, accountScope, emptyMap())
        // Internal prompt rows are filtered out after the fetch, so a page can hold fewer than
        // limit items even when more remain on the server.
        return response.copy(items = response.items.filterNot { isInternalDialoguePrompt(it.userText) })
    }

    /**
     * Matches by substring: any user text containing one of these tags or fixed phrases is treated
     * as a system prompt and hidden from the dialogue lists.
     */
    private fun isInternalDialoguePrompt(text: String): Boolean = listOf(
        "<memory_context>",
        "<memory_operation>",
        "<app_device_settings>",
        "<content_safety>",
        "已达到最大工具调用次数限制",
        "请你以```时间过得真快```",
        "请从下面的短句中随机选一句作为白泽幼灵的告别",
    ).any(text::contains)

    /**
     * Returns only the first page of up to 100 rows, minus the hidden prompts.
     */
    suspend fun dialogues(id: String): List<BaizeDialogue> = dialoguePage(id, 100).items

    /**
     * The server is asked for one date, and the rows are then filtered again by their
     * Asia/Shanghai calendar date; a row whose timestamp can't be parsed gets an empty key and is
     * dropped.
     */
    suspend fun dialogues(id: String, date: String, accountScope: MembershipRequestScope = captureMembershipScope()): List<BaizeDialogue> {
        val response = request<DialogueListResponse>("/api/app/devices/$id/dialogues?date=${queryValue(date)}", "GET", null, accountScope, emptyMap())
        return response.items
            .filterNot { isInternalDialoguePrompt(it.userText) }
            .filter { dialogueDateKey(it.createdAt) == date }
    }

    /**
     * The dates endpoint is tried first; on success its list is de-duplicated and sorted.
     */
    suspend fun dialogueDates(id: String, accountScope: MembershipRequestScope = captureMembershipScope()): List<String> {
        try { return request<DialogueDateListResponse>("/api/app/devices/$id/dialogue-dates", "GET", null, accountScope, emptyMap()).dates.distinct().sorted() } catch (exception: Exception) {
            val api = exception as? ApiException
            // Only a 404 or 405 ApiException moves on to the fallback; any other exception,
            // including non-API ones, is rethrown.
            if (api?.statusCode !in setOf(404, 405)) throw exception
        }
        // The fallback builds dates from just the first 100 visible dialogue rows, so older dates
        // beyond that page are left out.
        return dialoguePage(id, 100, accountScope = accountScope).items.mapNotNull { dialogueDateKey(it.createdAt).takeIf(String::isNotEmpty) }.distinct().sorted()
    }

    suspend fun hasVisibleDialogue(id: String): Boolean =
        dialogueDates(id).isNotEmpty()

    /**
     * A null scope is passed on, so this call is not tied to a captured account.
     */
    suspend fun spiritPowerEventPage(limit: Int = 30, cursor: String? = null): SpiritPowerEventListResponse {
        val cursorQuery = cursor?.takeIf { it.isNotBlank() }?.let { "&cursor=${queryValue(it)}" }.orEmpty()
        return request<SpiritPowerEventListResponse>("/api/app/spirit-power/events?limit=$limit$cursorQuery", "GET", null, null, emptyMap())
    }
    /**
     * URLEncoder encodes spaces as "+", and this swaps them for "%20"; a literal plus in the input
     * was already encoded as %2B, so only spaces change.
     */
    private fun queryValue(value: String): String =
        URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")

    /**
     * Turns an ISO instant into its Asia/Shanghai calendar date string; any parse failure yields
     * an empty string instead of throwing.
     */
    private fun dialogueDateKey(value: String): String = runCatching {
        Instant.parse(value)
            .atZone(ZoneId.of("Asia/Shanghai"))
            .toLocalDate()
            .toString()
    }.getOrDefault("")

    /**
     * Fetches one page of diary summaries, checks the cached details against it under the lock,
     * and seeds details for legacy items whose summary text is complete.
     */
    suspend fun diaryPage(id: String, date: String? = null, month: String? = null, limit: Int = 40, cursor: String? = null): DiaryPage {
        val diaryRequest = beginDiaryRequest()
        val query = buildList {
            date?.takeIf { it.isNotBlank() }?.let { add("date=${queryValue(it)}") }
            month?.takeIf { it.isNotBlank() }?.let { add("month=${queryValue(it)}") }
            // The limit is clamped: 0 becomes 1 and 500 becomes 100.
            add("limit=${limit.coerceIn(1, 100)}")
            cursor?.takeIf { it.isNotBlank() }?.let { add("cursor=${queryValue(it)}") }
        }.joinToString("&")
        // The request uses the account captured when the page began, not whatever the store holds
        // by the time it is sent.
        val response = request<DiaryWireListResponse>("/api/app/devices/$id/diaries?$query", "GET", null, diaryRequest.account, emptyMap())
        currentCoroutineContext().ensureActive()
        // Mapping runs before the lock is taken; rows that fail their contract checks are already
        // dropped here.
        val page = mapDiaryPage(response, date)
        // Everything from here on happens under one lock, so no reset can land between the
        // currency check and the cache writes.
        synchronized(diaryCacheLock) {
            requireCurrentDiaryRequest(diaryRequest)
            page.items.forEach { item ->
                val key = diaryCacheKey(id, item.id)
                // A cached detail is evicted when its page item now shows a different revision or
                // stable time.
                diaryDetailCache[key]?.takeIf { it.revision != item.revision || it.stableAt != item.stableAt }?.let {
                    diaryDetailCache.remove(key)
                }
            }
            // Drop cached details this page cannot confirm: legacy details on
            // dates now served by page-v2 items, and details inside the
            // refreshed date or month scope that are missing or changed.
            val pageItemsById = page.items.associateBy { it.id }
            // Dates that now have at least one V2 item; legacy details cached for those dates are
            // superseded.
            val pageV2Dates = page.items
                .filterNot { it.legacyCompatible }
                .map { it.date }
                .toSet()
            // The entries are copied to a list first so they can be removed while iterating; only
            // this device's keys are looked at.
            diaryDetailCache.entries.toList().forEach { (key, detail) ->
                if (!key.startsWith("$id::")) return@forEach
                // With no month filter this stays true, but it only counts when a month was
                // requested, because wasVisibleThisTime also requires month != null.
                val intersectsMonth = month?.let { detail.date.startsWith(it) } ?: true
                val wasVisibleThisTime = (date != null && date == detail.date) || (month != null && intersectsMonth)
                // A detail counts as unproven when its id is missing from this page or its
                // revision or stable time differs.
                val updatedIdentityUnproven = pageItemsById[detail.id]
                    ?.let { refreshed -> refreshed.revision != detail.revision || refreshed.stableAt != detail.stableAt } ?: true
                // Example: a month was requested and a cached detail of that month is absent from
                // the page, so it is removed; with neither date nor month given, only legacy
                // details on V2 dates are removed.
                if ((detail.legacyCompatible && detail.date in pageV2Dates) || (wasVisibleThisTime && updatedIdentityUnproven)) {
                    diaryDetailCache.remove(key)
                }
            }
            // Raw wire rows are indexed by trimmed id so the legacy summary text, which the list
            // item no longer holds, can be used to build details.
            val wireItems = response.items.orEmpty().associateBy { it.id?.trim().orEmpty() }
            // Only legacy items are seeded; V2 details are cached only once fetched through
            // diaryDetail.
            page.items.filter(DiaryListItem::legacyCompatible).forEach { item ->
                wireItems[item.id]?.let { wire -> legacyDiaryDetail(wire, item)?.let { diaryDetailCache[diaryCacheKey(id, item.id)] = it } }
            }
        }
        return page
    }

    suspend fun diaries(id: String): List<DiaryListItem> = diaryPage(id).items

    /**
     * Runs beginDiaryRequest first, so a changed account empties the cache before the lookup; the
     * monitor is reentrant, so taking the lock again inside is allowed.
     */
    fun cachedDiaryDetail(deviceId: String, diaryId: String): DiaryDetail? = synchronized(diaryCacheLock) {
        beginDiaryRequest()
        diaryDetailCache[diaryCacheKey(deviceId, diaryId)]
    }

    /**
     * Serves a cached detail when one exists for the current session; otherwise fetches it, maps
     * it, and caches it only if the session hasn't changed meanwhile.
     */
    suspend fun diaryDetail(deviceId: String, diaryId:
        String
    ): DiaryDetail {
        val diaryRequest = beginDiaryRequest()
        val key = diaryCacheKey(deviceId, diaryId)
        // The cache is read under the lock after the currency check, so an entry left from an
        // older session is never returned.
        synchronized(diaryCacheLock) {
            requireCurrentDiaryRequest(diaryRequest)
            diaryDetailCache[key]?.let { return it }
        }
        return try {
            val response = request<DiaryWireDetail>(
                "/api/app/devices/${deviceId}/diaries/${diaryId}", "GET", null, diaryRequest.account, emptyMap(),
            )
            // Contract failures thrown by mapDiaryDetail leave the cache untouched.
            val detail = mapDiaryDetail(response)
            currentCoroutineContext().ensureActive()
            // The detail is stored only when the session is still current; otherwise the check
            // throws CancellationException and nothing is stored.
            synchronized(diaryCacheLock) {
                requireCurrentDiaryRequest(diaryRequest)
                diaryDetailCache[key] = detail
            }
            detail
        } catch (exception: ApiException) {
            // A 404 or 410 removes any cached copy of that diary; other statuses leave it. A
            // changed session again turns the error into a cancellation.
            synchronized(diaryCacheLock) {
                requireCurrentDiaryRequest(diaryRequest)
                if (exception.statusCode == 404 || exception.statusCode == 410) diaryDetailCache.remove(key)
            }
            throw exception
        }
    }

    suspend fun ota(id: String, scope: MembershipRequestScope = captureMembershipScope()): OtaInfo =
        request<OtaInfo>("/api/app/devices/$id/ota", "GET", null, scope, emptyMap())
    suspend fun upgradeOta(id: String): OtaUpgradeResponse =
        request<OtaUpgradeResponse>("/api/app/devices/$id/ota/upgrade", "POST", emptyMap<String, Any>())
    suspend fun upgradeEyeAssets(id: String): EyeAssetsUpgradeResponse =
        request<EyeAssetsUpgradeResponse>("/api/app/devices/$id/eye-assets/upgrade", "POST", emptyMap<String, Any>())
    suspend fun eyeThemeCatalog(id: String, scope: MembershipRequestScope = captureMembershipScope()): EyeThemeCatalog =
        request<EyeThemeCatalog>("/api/app/devices/$id/eye-assets/catalog", "GET", null, scope, emptyMap())
    suspend fun installEyeTheme(id: String, themeId: String, assetsVersion: String, requestId: String): EyeAssetsUpgradeResponse =
        request<EyeAssetsUpgradeResponse>(
            "/api/app/devices/$id/eye-assets/upgrade",
            "POST",
            EyeThemeInstallRequest(themeId, assetsVersion, requestId),
        )

    /**
     * Resolves a relative or absolute preview path against the base URL; returns null for a blank
     * value, a base that won't parse, or a result that fails the origin checks below.
     */
    fun resolveEyeThemePreviewUrl(value: String?): String? {
        val base = store.baseUrl.trimEnd('/').toHttpUrlOrNull() ?: return null
        val path = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val resolved = base.resolve(path) ?: return null
        // Preview bytes are downloaded only from the backend's own origin.
        if (resolved.scheme !in setOf("http", "https")) return null
        // Scheme, host and port must all match the base, so a preview link that points at another
        // server resolves to null.
        if (resolved.scheme != base.scheme || resolved.host != base.host || resolved.port != base.port) return null
        return resolved.toString()
    }

    /**
     * Returns null when the URL is rejected or the response is unusable; IO failures from the call
     * are thrown to the caller.
     */
    suspend fun eyeThemePreview(value: String?): ByteArray? = withContext(Dispatchers.IO) {
        val url = resolveEyeThemePreviewUrl(value) ?: return@withContext null
        readEyeThemePreview(client.newCall(requestBuilder(url).get().build()))
    }
    suspend fun unbind(id: String, scope: MembershipRequestScope = captureMembershipScope()) {
        request<UnitResponse>("/api/app/devices/$id/unbind", "POST", emptyMap<String, Any>(), scope, emptyMap())
    }
    /**
     * Opens a socket for device events and returns it; the caller holds the socket and decides
     * when to close it.
     */
    fun subscribeDevice(id: String, onEvent: (DeviceRealtimeEvent) -> Unit, onClosed: () -> Unit): WebSocket {
        // Turns the base URL's http or https scheme into ws or wss; other URLs are used unchanged.
        val endpoint = store.baseUrl.replaceFirst("http://", "ws://").replaceFirst("https://", "wss://")
        val request = requestBuilder("$endpoint/api/app/devices/$id/events").build()
        return client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Messages that fail to parse are dropped silently, and nothing is reported
                    // for them.
                    runCatching { gson.fromJson(text, DeviceRealtimeEvent::class.java) }.getOrNull()?.let(onEvent)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    onClosed.invoke()
                }

                // Failure and a normal close both call the same onClosed callback, so the caller
                // can't tell them apart.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    onClosed.invoke()
                }
            },
        )
    }

    /**
     * Every typed call in the class passes through here; the work moves to the IO dispatcher and
     * then goes to the overload that takes named headers.
     */
    private suspend inline fun <reified T : Any> request(
        path: String,
        method: String,
        body: Any? = null,
        accountScope: MembershipRequestScope? = null,
        additionalHeaders: Map<String, String> = emptyMap(),
    ): T = withContext(Dispatchers.IO) {
        request<T>(path = path, accountScope = accountScope, body = body, headers = additionalHeaders, method = method)
    }

    /**
     * Returns the body as a string instead of a parsed object; the scope falls back to the account
     * current at call time.
     */
    private suspend fun requestRaw(
        path: String,
        accountScope: MembershipRequestScope?,
    ): String = withContext(Dispatchers.IO) {
        val scope = accountScope ?: captureMembershipScope()
        // Auth comes from the scope's token, not the store's, so the request stays on the captured
        // account.
        val request = requestBuilder("${scope.baseUrl.trimEnd('/')}$path", scope.token).get().build()
        val startedNanos = System.nanoTime()
        // The response is closed by use after the body is read; a metric is recorded only when the
        // captured scope is still the store's current one.
        client.newCall(request).await().use { response ->
            if (scope == captureMembershipScope()) enqueueApiMetric(path, "GET", response.code, elapsedMillis(startedNanos))
            val text = response.body?.string().orEmpty()
            // A failed status throws an ApiException with a message and code made by the
            // safeHttpError helpers from the status and body.
            if (!response.isSuccessful) throw ApiException(response.code, safeHttpErrorMessage(response.code, text), safeHttpErrorCode(response.code, text))
            text
        }
    }

    /**
     * Converts a System.nanoTime delta to milliseconds, e.g. 2,500,000 ns gives 2.5.
     */
    @PublishedApi internal fun elapsedMillis(startNanos: Long): Double = (System.nanoTime() - startNanos) / 1_000_000.0

    /**
     * Sends one timing record in the background without waiting; it runs only for calls made while
     * a token is set.
     */
    @PublishedApi internal fun enqueueApiMetric(path: String, method: String, statusCode: Int, durationMillis: Double) {
        // Telemetry routes are skipped so that their own timings are never reported.
        if (path.startsWith("/api/app/telemetry/")) return
        if (store.token.isNullOrBlank()) return
        // The route has its query removed, so calls with different cursors or ids in the query
        // fall under one route.
        val body = mapOf(
            "platform" to "android",
            "app_version" to "0.1.8",
            "route" to path.substringBefore('?'),
            "method" to method,
            "status_code" to statusCode,
            "duration_ms" to durationMillis,
        )
        val request = requestBuilder("${store.baseUrl.trimEnd('/')}/api/app/telemetry/api")
            .post(gson.toJson(body).toRequestBody(jsonType))
            .build()
        // Fire-and-forget: network failures are ignored, and the response is closed right away
        // since its body is never read.
        client.newCall(request).enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) = Unit
                override fun onResponse(call: Call, response: Response) { response.close() }
            }
        )
    }

    /**
     * Every request asks for JSON; the bearer header is added only for a non-blank token, which by
     * default is the store's at the time of the call.
     */
    @PublishedApi internal fun requestBuilder(url: String, token: String? = store.token): Request.Builder {
        val builder = Request.Builder().url(url).header("Accept", "application/json")
        if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
        return builder
    }

    /**
     * The JVM name keeps this from clashing with the extension below, since both compile to a
     * method named await that takes a Call.
     */
    @PublishedApi @JvmName("awaitCall") internal suspend fun await(call: Call): Response = call.await()

    /**
     * Turns the callback API into a suspend call: cancelling the coroutine cancels the HTTP call,
     * and the Response is handed to the caller, who must close it.
     */
    @PublishedApi internal suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.resume(response)
                }
            }
        )
    }

    /**
     * Runs the download as a callback so it can be cancelled, and reads the body inside use so the
     * response is always closed.
     */
    private suspend fun readEyeThemePreview(call: Call): ByteArray? =
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(
                object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val bytes = response.use {
                            val body = it.body
                            // An unknown length is reported as -1 and passes this first check; the
                            // size is then checked again on the bytes actually read.
                            if (!it.isSuccessful || body == null || body.contentLength() > EYE_THEME_PREVIEW_MAX_BYTES) {
                                null
                            } else {
                                // A body over 2,097,152 bytes becomes null instead of an error.
                                body.bytes().takeIf { data -> data.size <= EYE_THEME_PREVIEW_MAX_BYTES }
                            }
                        }
                        continuation.resume(bytes)
                    }
                }
            )
        }

    /**
     * These helpers pass no account scope, so the scope falls back to its null default.
     */
    private suspend inline fun <reified T : Any> get(path: String): T = request(path, "GET", null)

    private suspend inline fun <reified T : Any> post(path: String, body: Any): T = request(path, "POST", body)

    private suspend inline fun <reified T : Any> put(path: String, body: Any?): T = request(path, "PUT", body)
}

/**
 * JSON keys whose presence marks a diary payload as V2 rather than legacy.
 */
private val DIARY_V2_FIELD_MARKERS: Set<String> = setOf(
    "revision",
    "preview_summary",
    "body_paragraphs",
    "stable_at",
    "status",
    "trace_count",
)

/**
 * A plain Gson with only the naming policy and none of the custom adapters registered on the
 * class's gson.
 */
internal val diaryWireDelegate: Gson = GsonBuilder()
    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
    .create()

/**
 * Backfill states that count as finished; statuses are trimmed and upper-cased before this lookup.
 */
private val BACKFILL_DONE_STATUSES: Set<String> =
    setOf("COMPLETED", "SUCCEEDED", "IDLE")

/**
 * Only an ApiException with status 401 counts; any other error, including other API statuses,
 * returns false.
 */
fun Throwable.invalidatesSession(): Boolean {
    val apiError = this as? ApiException ?: return false
    return apiError.statusCode == 401
}

/** Milliseconds since this System.nanoTime() reading. */
internal fun Long.elapsedMillis(): Double = (System.nanoTime() - this) / 1_000_000.0

/**
 * False for any JSON that isn't an object; true when the object has at least one marker key, even
 * if its value is JSON null.
 */
internal fun JsonElement.containsDiaryV2FieldMarker(): Boolean {
    if (!isJsonObject) return false
    val jsonObject = asJsonObject
    return DIARY_V2_FIELD_MARKERS.any(jsonObject::has)
}

/**
 * Treated as V2 if the deserializer flagged a marker or any V2 property came through non-null.
 */
private fun DiaryWireItem.hasV2FieldMarker(): Boolean =
    v2FieldMarkerPresent ||
        revision != null ||
        previewSummary != null ||
        bodyParagraphs != null ||
        stableAt != null ||
        status != null ||
        traceCount != null

private fun DiaryWireDetail.hasV2FieldMarker(): Boolean =
    v2FieldMarkerPresent ||
        revision != null ||
        previewSummary != null ||
        bodyParagraphs != null ||
        stableAt != null ||
        status != null ||
        traceCount != null

/**
 * Maps a diary list response into a page model and works out two separate completeness flags from
 * how well the response matched the contract.
 */
fun mapDiaryPage(
    wire: DiaryWireListResponse,
    expectedSelectedDate: String? = null,
): DiaryPage {
    // Kept as a var because a legacy fallback or a failed stable-row check below may replace it.
    var selectedState = mapDiarySelectedState(
        wire.selectedState,
        expectedSelectedDate,
    )
    val candidateWireItems = wire.items
    val candidateItems = candidateWireItems.orEmpty()
    // Rows that break the contract are dropped one by one rather than failing the whole page.
    val mappedItems = candidateItems.mapNotNull { item ->
        runCatching { mapDiaryListItem(item) }.getOrNull()
    }
    // Reduces the rows to at most one published item per date.
    val items = selectPublishedDiaryItems(mappedItems, selectedState)
    // With no selected state from the server but a requested date, a legacy item on that date
    // stands in as a LegacyStable state.
    if (wire.selectedState == null && expectedSelectedDate != null) {
        val legacySelectedItem = items.firstOrNull {
            it.date == expectedSelectedDate && it.legacyCompatible
        }
        if (legacySelectedItem != null) {
            selectedState = DiarySelectedState.LegacyStable(
                date = legacySelectedItem.date,
                diaryId = legacySelectedItem.id,
                generatedAt = legacySelectedItem.generatedAt,
            )
        }
    }
    (selectedState as? DiarySelectedState.Stable)?.let { stable ->
        val stableRowExists = items.any { item ->
            item.date == stable.date &&
                item.id == stable.diaryId &&
                item.revision == stable.revision &&
                item.stableAt == stable.stableAt
        }
        // A stable state whose exact id, revision and stable time is missing from the chosen items
        // becomes an Error for that date.
        if (!stableRowExists) {
            selectedState = DiarySelectedState.Error(
                date = stable.date,
                publicMessage = "这篇日记暂时无法打开",
            )
        }
    }
    // Backfill progress is shown only while it has status text and is not finished; negative
    // counts are raised to 0.
    val historyBackfill = wire.historyBackfill?.let { wireBackfill ->
        val statusText = wireBackfill.statusText?.trim().orEmpty()
        val status = wireBackfill.status?.trim()?.uppercase().orEmpty()
        if (statusText.isBlank() || status in BACKFILL_DONE_STATUSES) {
            null
        } else {
            DiaryHistoryBackfill(
                status = status,
                statusText = statusText,
                completedCount = wireBackfill.completedCount?.coerceAtLeast(0),
                totalCount = wireBackfill.totalCount?.coerceAtLeast(0),
            )
        }
    }
    val nextCursor = wire.nextCursor?.takeIf(String::isNotBlank)
    // The list counts as complete only if no rows were dropped, none were merged away per date,
    // there is no next cursor, and any backfill is finished.
    val listProjectionComplete = candidateWireItems != null &&
        mappedItems.size == candidateWireItems.size &&
        items.size == mappedItems.size &&
        wire.nextCursor.isNullOrBlank() &&
        (
            wire.historyBackfill == null ||
                wire.historyBackfill?.status?.trim()?.uppercase() in BACKFILL_DONE_STATUSES
            )
    // A missing selected state counts as complete, and so do Stable, LegacyStable and a QuietDay
    // with zero traces.
    val selectedStateComplete = wire.selectedState == null ||
        selectedState is DiarySelectedState.Stable ||
        selectedState is DiarySelectedState.LegacyStable ||
        (
            selectedState is DiarySelectedState.QuietDay &&
                selectedState.traceCount == 0
            )
    // Unlike the presence flag, the calendar flag needs a selected state from the server and
    // rejects NeutralEmpty and Error, but does not care about per-date merging.
    val listAuthoritative = candidateWireItems != null &&
        wire.selectedState != null &&
        mappedItems.size == candidateWireItems.size &&
        wire.nextCursor.isNullOrBlank() &&
        (
            wire.historyBackfill == null ||
                wire.historyBackfill?.status?.trim()?.uppercase() in BACKFILL_DONE_STATUSES
            ) &&
        selectedState !is DiarySelectedState.NeutralEmpty &&
        selectedState !is DiarySelectedState.Error
    return DiaryPage(
        items = items,
        nextCursor = nextCursor,
        selectedState = selectedState,
        historyBackfill = historyBackfill,
        calendarComplete = listAuthoritative,
        presenceComplete = listProjectionComplete &&
            selectedStateComplete,
    )
}

/**
 * Groups candidates by date, keeping first-seen date order, and returns one item for each date.
 */
private fun selectPublishedDiaryItems(
    candidates: List<DiaryListItem>,
    selectedState: DiarySelectedState,
): List<DiaryListItem> = candidates
    .groupBy(DiaryListItem::date)
    .values
    .map { dateCandidates ->
        val selectedStable = selectedState as? DiarySelectedState.Stable
        // Only a non-legacy row matching the selected stable state's date, id, revision and stable
        // time counts as the match.
        val selectedMatch = selectedStable
            ?.takeIf { stable -> stable.date == dateCandidates.first().date }
            ?.let { stable ->
                dateCandidates.firstOrNull { item ->
                    !item.legacyCompatible &&
                        item.id == stable.diaryId &&
                        item.revision == stable.revision &&
                        item.stableAt == stable.stableAt
                }
            }
        // Otherwise the highest V2 item wins by revision, then stable time as a string, then id.
        // Example: revisions 2 and 3 pick 3. Dates with no V2 rows fall back to the latest legacy
        // generatedAt.
        selectedMatch
            ?: dateCandidates.filterNot(DiaryListItem::legacyCompatible)
                .maxWithOrNull(
                    compareBy<DiaryListItem> { it.revision ?: 0 }
                        .thenBy { it.stableAt.orEmpty() }
                        .thenBy { it.id },
                )
            ?: dateCandidates.maxWith(compareBy<DiaryListItem> { it.generatedAt }.thenBy { it.id })
    }

/**
 * Merging with NeutralEmpty means no selected match applies, so each date keeps the best item from
 * existing and incoming together.
 */
fun mergePublishedDiaryItems(
    existing: List<DiaryListItem>,
    incoming: List<DiaryListItem>,
): List<DiaryListItem> = selectPublishedDiaryItems(
    candidates = existing + incoming,
    selectedState = DiarySelectedState.NeutralEmpty,
)

/**
 * Checks a wire row against the V2 or legacy contract and throws DiaryContractException at the
 * first rule it breaks.
 */
private fun mapDiaryListItem(wire: DiaryWireItem): DiaryListItem {
    val rawStatus = wire.status
    val status = rawStatus?.trim()?.uppercase()
    val v2 = wire.hasV2FieldMarker()
    // A V2 row must carry a status, and it must be STABLE after trimming and upper-casing; any
    // other status is refused.
    if (v2 && rawStatus == null) {
        throw DiaryContractException("日记缺少完整的 V2 发布状态")
    }
    if (v2 && status != "STABLE") {
        throw DiaryContractException("日记状态不可发布")
    }
    val id = wire.id.requiredDiaryField("id")
    val date = wire.date.requiredDiaryDate("date")
    val generatedAt = wire.generatedAt.requiredDiaryTimestamp("generated_at")
    // V2 rows need a revision above 0 and a parseable stable time; legacy rows keep both null.
    val revision = if (v2) {
        wire.revision?.takeIf { it > 0 }
            ?: throw DiaryContractException("日记缺少 revision")
    } else null
    val stableAt = if (v2) {
        wire.stableAt.validDiaryTimestamp()
            ?: throw DiaryContractException("日记缺少 stable_at")
    } else null
    // A V2 row must carry a non-blank preview; a legacy row instead builds one from its required
    // summary.
    val preview = wire.previewSummary?.trim()?.takeIf(String::isNotBlank)
        ?: if (v2) {
            throw DiaryContractException("日记缺少 preview_summary")
        } else {
            deterministicLegacyDiaryPreview(wire.summary.requiredDiaryField("summary"))
        }
    return DiaryListItem(
        id = id,
        revision = revision,
        date = date,
        title = wire.title?.trim().orEmpty(),
        previewSummary = preview,
        primaryEmotion = wire.primaryEmotion?.trim().orEmpty(),
        generatedAt = generatedAt,
        stableAt = stableAt,
        legacyCompatible = !v2,
    )
}

/**
 * Same V2 or legacy rules as the list item, plus a non-empty body.
 */
fun mapDiaryDetail(wire: DiaryWireDetail): DiaryDetail {
    val rawStatus = wire.status
    val status = rawStatus?.trim()?.uppercase()
    val v2 = wire.hasV2FieldMarker()
    if (v2 && rawStatus == null) {
        throw DiaryContractException("日记详情缺少完整的 V2 发布状态")
    }
    if (v2 && status != "STABLE") {
        throw DiaryContractException("日记详情已撤回或尚未稳定")
    }
    val generatedAt = wire.generatedAt.requiredDiaryTimestamp("generated_at")
    val revision = if (v2) {
        wire.revision?.takeIf { it > 0 }
            ?: throw DiaryContractException("日记详情缺少 revision")
    } else null
    val stableAt = if (v2) {
        wire.stableAt.validDiaryTimestamp()
            ?: throw DiaryContractException("日记详情缺少 stable_at")
    } else null
    // V2 bodies come only from body_paragraphs; if a legacy detail has none, its summary is split
    // into paragraphs instead.
    val paragraphs = wire.bodyParagraphs
        .orEmpty()
        .map(String::trim)
        .filter(String::isNotBlank)
        .ifEmpty {
            if (!v2) legacyDiaryParagraphs(wire.summary.requiredDiaryField("summary"))
            else emptyList()
        }
    // An empty body after trimming is refused for both contracts.
    if (paragraphs.isEmpty()) {
        throw DiaryContractException("这篇日记还没整理完整")
    }
    return DiaryDetail(
        id = wire.id.requiredDiaryField("id"),
        revision = revision,
        date = wire.date.requiredDiaryDate("date"),
        title = wire.title?.trim().orEmpty(),
        bodyParagraphs = paragraphs,
        baizeNote = wire.baizeNote?.trim().orEmpty(),
        primaryEmotion = wire.primaryEmotion?.trim().orEmpty(),
        generatedAt = generatedAt,
        stableAt = stableAt,
        traceCount = wire.traceCount?.coerceAtLeast(0) ?: 0,
        legacyCompatible = !v2,
    )
}

/**
 * Turns the server's view of the selected day into one state; any missing or invalid field leads
 * to an Error state instead of throwing.
 */
private fun mapDiarySelectedState(
    wire: DiaryWireSelectedState?,
    expectedDate: String?,
): DiarySelectedState {
    // No state from the server means there is nothing selected.
    if (wire == null) return DiarySelectedState.NeutralEmpty
    val diaryDate = wire.date.validDiaryDate()
    // Read as invalid date OR (expected date given AND different date); the Error carries the
    // expected date, which is null when none was asked for.
    if (diaryDate == null || expectedDate != null && diaryDate != expectedDate) {
        return DiarySelectedState.Error(expectedDate, "日记状态暂时没有回来")
    }
    // Every state except NeutralEmpty needs a status plus the shared trace count, update time and
    // status text.
    val status = wire.status?.trim()?.uppercase()
        ?: return DiarySelectedState.Error(diaryDate, "日记状态暂时没有回来")
    // The triple below is passed as trace count, updatedAt and status text, in that order.
    val common = mapDiarySelectedStateCommonOrError(wire)
        ?: return DiarySelectedState.Error(diaryDate, "日记状态暂时没有回来")
    return when (status) {
        "COLLECTING" -> DiarySelectedState.Collecting(diaryDate, common.first, common.second, common.third)
        "STABLE" -> {
            val id = wire.diaryId?.trim()?.takeIf(String::isNotBlank)
            val revision = wire.revision?.takeIf { it > 0 }
            val stableAt = wire.stableAt.validDiaryTimestamp()
            if (id == null || revision == null || stableAt == null) {
                DiarySelectedState.Error(diaryDate, "这篇日记暂时无法打开")
            } else {
                DiarySelectedState.Stable(
                    diaryDate,
                    common.first,
                    common.second,
                    common.third,
                    id,
                    revision,
                    stableAt,
                )
            }
        }
        "PROCESSING" -> DiarySelectedState.Processing(diaryDate, common.first, common.second, common.third)
        "BEDTIME_DRAFT" -> {
            val title = wire.draftTitle?.trim()?.takeIf(String::isNotBlank)
            val summary = wire.draftSummary?.trim()?.takeIf(String::isNotBlank)
            val stableExpectedAt = wire.stableExpectedAt.validDiaryTimestamp()
            if (title == null || summary == null || stableExpectedAt == null) {
                DiarySelectedState.Error(diaryDate, "睡前小记暂时没有整理完整")
            } else {
                DiarySelectedState.BedtimeDraft(
                    diaryDate,
                    common.first,
                    common.second,
                    common.third,
                    title,
                    summary,
                    stableExpectedAt,
                )
            }
        }
        "QUIET_DAY" -> DiarySelectedState.QuietDay(
            diaryDate,
            common.first,
            common.second,
            common.third,
        )
        "ERROR" -> DiarySelectedState.Error(
            diaryDate,
            wire.publicErrorMessage?.trim()?.takeIf(String::isNotBlank)
                ?: "这篇日记还在整理，稍后会自动再试",
            common.first,
            common.second,
            common.third,
        )
        else -> DiarySelectedState.Error(diaryDate, "日记状态暂时不可用")
    }
}

/**
 * Returns null when any shared field is missing: a negative or missing trace count, an invalid
 * update time, or blank status text.
 */
private fun mapDiarySelectedStateCommonOrError(
    wire: DiaryWireSelectedState,
): Triple<Int, String, String>? {
    val traceCount = wire.traceCount?.takeIf { it >= 0 } ?: return null
    val updatedAt = wire.updatedAt.validDiaryTimestamp() ?: return null
    val statusText = wire.statusText?.trim()?.takeIf(String::isNotBlank) ?: return null
    return Triple(traceCount, updatedAt, statusText)
}

/**
 * Shortens legacy summary text to at most 88 user-perceived characters, ending on a sentence if
 * that doesn't cut too much.
 */
fun deterministicLegacyDiaryPreview(source: String): String {
    // Runs of whitespace, including newlines, become single spaces.
    val normalized = source.trim().replace(Regex("\\s+"), " ")
    if (normalized.isBlank()) return ""
    val boundaries = normalized.diaryGraphemeBoundaries()
    // A boundary list has one more entry than there are graphemes, so 89 boundaries mean 88
    // graphemes.
    val graphemeCount = maxOf(boundaries.size - 1, 0)
    if (graphemeCount <= 88) return normalized
    // Both limits are grapheme boundaries turned into character offsets, so a multi-unit emoji
    // counts as one grapheme.
    val hardLimit = boundaries[88]
    val minimumBoundary = boundaries[56]
    // Example: with 100 graphemes and the last '。' at offset 70 inside the limit, the cut is at
    // 71; a sentence end before the 56th grapheme, or none at all, falls back to the hard limit.
    val sentenceEnd = normalized
        .substring(0, hardLimit)
        .indexOfLast { it == '。' || it == '！' || it == '？' }
        .plus(1)
        .takeIf { it >= minimumBoundary }
        ?: hardLimit
    // An ellipsis is always added after shortening, and trailing spaces are trimmed first.
    return normalized.substring(0, sentenceEnd).trimEnd() + "…"
}

/**
 * Collects every character-break offset, from 0 to the string's length, using the Simplified
 * Chinese break rules.
 */
private fun String.diaryGraphemeBoundaries(): IntArray {
    val iterator = BreakIterator.getCharacterInstance(Locale.SIMPLIFIED_CHINESE)
    iterator.setText(this)
    val positions = mutableListOf<Int>()
    var position = iterator.first()
    while (position != BreakIterator.DONE) {
        positions += position
        position = iterator.next()
    }
    return positions.toIntArray()
}

/**
 * Splits on blank lines, i.e. a newline, optional whitespace, then another newline; single line
 * breaks stay inside a paragraph.
 */
private fun legacyDiaryParagraphs(summary: String): List<String> = summary.trim()
    .split(Regex("\\n\\s*\\n"))
    .map(String::trim)
    .filter(String::isNotBlank)

/**
 * Builds a detail from a legacy list row so it can be cached without a second request; returns
 * null for V2 items or empty summaries.
 */
internal fun legacyDiaryDetail(wire: DiaryWireItem, item: DiaryListItem): DiaryDetail? {
    if (!item.legacyCompatible) return null
    val paragraphs = legacyDiaryParagraphs(wire.summary.orEmpty())
    if (paragraphs.isEmpty()) return null
    return DiaryDetail(
        id = item.id,
        revision = item.revision,
        date = item.date,
        title = item.title,
        bodyParagraphs = paragraphs,
        baizeNote = wire.baizeNote?.trim().orEmpty(),
        primaryEmotion = item.primaryEmotion,
        generatedAt = item.generatedAt,
        stableAt = item.stableAt,
        traceCount = wire.dialogueCount?.coerceAtLeast(0) ?: 0,
        legacyCompatible = true,
    )
}

/**
 * Trims the value and throws when it is null or blank, naming the field in the message.
 */
private fun String?.requiredDiaryField(name: String): String =
    this?.trim()?.takeIf(String::isNotBlank)
        ?: throw DiaryContractException("日记缺少 $name")

/**
 * Accepts only values that parse and print back unchanged as ISO dates, so a non-padded month or
 * day is refused; surrounding whitespace is trimmed first.
 */
private fun String?.validDiaryDate(): String? {
    val value = this?.trim()?.takeIf(String::isNotBlank) ?: return null
    return runCatching { LocalDate.parse(value).toString() == value }
        .getOrDefault(false)
        .takeIf { it }
        ?.let { value }
}

private fun String?.requiredDiaryDate(name: String): String =
    validDiaryDate() ?: throw DiaryContractException("日记的 $name 格式无效")

/**
 * Accepts any trimmed text that parses as an offset date-time and returns that text as is, not a
 * normalized form.
 */
private fun String?.validDiaryTimestamp(): String? {
    val value = this?.trim()?.takeIf(String::isNotBlank) ?: return null
    return runCatching { OffsetDateTime.parse(value) }
        .map { value }
        .getOrNull()
}

private fun String?.requiredDiaryTimestamp(name: String): String =
    validDiaryTimestamp() ?: throw DiaryContractException("日记的 $name 格式无效")

/**
 * The "::" separator lets diaryPage match one device's entries with a prefix test.
 */
internal fun diaryCacheKey(deviceId: String, diaryId: String): String =
    "$deviceId::$diaryId"
