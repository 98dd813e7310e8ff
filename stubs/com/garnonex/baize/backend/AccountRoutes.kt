// Stand-in for the Baize app's backend, which can't be had here: the sign-in, account, profile,
// support and telemetry endpoints, answered from the in-memory BackendState.
package com.garnonex.baize.backend

import java.time.Instant
import okhttp3.mockwebserver.MockResponse

private val PHONE = Regex("1\\d{10}")
private val SMS_PURPOSES = setOf("login", "register", "reset_password")
private val AVATAR_STYLES = setOf("blue", "sage", "sand", "rose")
private val TICKET_CATEGORIES = setOf("device", "account", "network", "ota", "other")

/** Intimacy levels by the score they start at. */
private val INTIMACY_LEVELS = listOf("初识" to 0, "熟悉" to 100, "亲近" to 300, "默契" to 600)

fun accountRoutes(state: BackendState, log: (String) -> Unit): List<BackendRoute> {
    fun unit(): MockResponse = jsonResponse(emptyMap<String, Any>())

    fun maskedPhone(phone: String?): String? = phone?.let { it.take(3) + "****" + it.takeLast(4) }

    fun requirePhone(call: BackendCall): String =
        call.requireString("phone").trim().takeIf(PHONE::matches) ?: throw BackendError(400, "请输入正确的 11 位手机号", "phone_invalid")

    fun requireNewPassword(call: BackendCall, name: String): String {
        val password = call.requireString(name)
        if (password.length < 6) throw BackendError(400, "密码至少需要 6 位", "password_too_short")
        if (password != call.string("confirm_password")) throw BackendError(400, "两次输入的密码不一致", "password_mismatch")
        return password
    }

    /** Takes the code sent to phone for purpose; a code is good once and until it expires. */
    fun useSmsCode(phone: String, purpose: String, code: String) {
        val key = phone to purpose
        val sent = state.smsCodes[key] ?: throw BackendError(400, "验证码错误，请重新输入", "sms_code_invalid")
        if (!Instant.now().isBefore(sent.expiresAt)) {
            state.smsCodes.remove(key)
            throw BackendError(400, "验证码已过期，请重新获取", "sms_code_expired")
        }
        if (sent.code != code.trim()) throw BackendError(400, "验证码错误，请重新输入", "sms_code_invalid")
        state.smsCodes.remove(key)
    }

    fun spiritPower(account: Account): Map<String, Any?> = spiritPowerJson(state, account)

    fun intimacy(account: Account, deviceId: String?): Map<String, Any?>? {
        if (deviceId.isNullOrBlank()) return null
        val score = account.intimacy[deviceId] ?: 0
        val index = INTIMACY_LEVELS.indexOfLast { score >= it.second }
        val levelMin = INTIMACY_LEVELS[index].second
        val levelMax = INTIMACY_LEVELS.getOrNull(index + 1)?.second
        return linkedMapOf(
            "level" to INTIMACY_LEVELS[index].first,
            "score" to score,
            "level_min" to levelMin,
            "level_max" to levelMax,
            "progress" to (levelMax?.let { (score - levelMin).toDouble() / (it - levelMin) } ?: 1.0),
            "device_id" to deviceId,
        )
    }

    fun user(session: Session, deviceId: String? = null): Map<String, Any?> {
        val account = session.account
        return linkedMapOf(
            "id" to account.id,
            "display_name" to account.displayName,
            "created_at" to timestamp(account.createdAt),
            "nickname" to account.nickname,
            "phone" to account.phone,
            "masked_phone" to maskedPhone(account.phone),
            "login_type" to session.loginType,
            "role" to "user",
            "spirit_power" to spiritPower(account),
            "energy" to spiritPower(account),
            "intimacy" to intimacy(account, deviceId),
            "has_password" to (account.password != null),
            "membership" to membershipJson(state, account),
            "avatar_data_url" to account.avatarDataUrl,
            "avatar_style" to account.avatarStyle,
        )
    }

    fun loginResponse(session: Session, isNewUser: Boolean): MockResponse = jsonResponse(
        linkedMapOf(
            "token" to session.token,
            "user" to user(session),
            "expires_at" to timestamp(session.expiresAt),
            "is_new_user" to isNewUser,
        ),
    )

    fun profile(account: Account): MockResponse = jsonResponse(
        mapOf(
            "profile" to linkedMapOf(
                "display_name" to account.displayName,
                "avatar_data_url" to account.avatarDataUrl,
                "avatar_style" to account.avatarStyle,
            ),
        ),
    )

    fun ticket(ticket: SupportTicketRecord): Map<String, Any?> = linkedMapOf(
        "id" to ticket.id,
        "category" to ticket.category,
        "subject" to ticket.subject,
        "message" to ticket.message,
        "device_id" to ticket.deviceId,
        "status" to ticket.status,
        "operator_reply" to ticket.operatorReply,
        "created_at" to timestamp(ticket.createdAt),
        "updated_at" to timestamp(ticket.updatedAt),
    )

    fun newAccount(phone: String?, password: String?, nickname: String): Account =
        Account(state.newId("u"), phone, password, nickname.trim(), Instant.now()).also(state.accounts::add)

    return listOf(
        BackendRoute("POST", "/api/app/demo-login", signedIn = false) {
            val existing = state.accounts.firstOrNull { it.phone == null }
            val account = existing ?: newAccount(null, null, "体验用户")
            loginResponse(state.signIn(account, "demo"), isNewUser = existing == null)
        },
        BackendRoute("POST", "/api/app/login", signedIn = false) { call ->
            val account = state.accountByPhone(requirePhone(call))
            if (account?.password == null || account.password != call.requireString("password")) {
                throw BackendError(401, "手机号或密码错误", "invalid_credentials")
            }
            loginResponse(state.signIn(account, "password"), isNewUser = false)
        },
        BackendRoute("POST", "/api/app/register", signedIn = false) { call ->
            val phone = requirePhone(call)
            val password = requireNewPassword(call, "password")
            if (state.accountByPhone(phone) != null) throw BackendError(409, "该手机号已注册，请直接登录", "phone_registered")
            useSmsCode(phone, "register", call.requireString("code"))
            val account = newAccount(phone, password, call.string("nickname").orEmpty())
            loginResponse(state.signIn(account, "password"), isNewUser = true)
        },
        BackendRoute("POST", "/api/app/auth/sms/send", signedIn = false) { call ->
            val phone = requirePhone(call)
            val purpose = call.string("purpose") ?: "login"
            if (purpose !in SMS_PURPOSES) throw BackendError(400, "不支持的验证码用途", "invalid_request")
            val registered = state.accountByPhone(phone) != null
            if (purpose == "register" && registered) throw BackendError(409, "该手机号已注册，请直接登录", "phone_registered")
            if (purpose == "reset_password" && !registered) throw BackendError(404, "该手机号尚未注册", "account_not_found")
            val now = Instant.now()
            state.smsCodes[phone to purpose]?.let { sent ->
                val wait = sent.sentAt.plus(BackendState.SMS_RETRY_AFTER).epochSecond - now.epochSecond
                if (wait > 0) throw BackendError(429, "验证码发送过于频繁，请 $wait 秒后再试", "sms_rate_limited")
            }
            val code = SmsCode(state.randomDigits(6), now, now.plus(BackendState.SMS_CODE_LIFETIME))
            state.smsCodes[phone to purpose] = code
            log("SMS to $phone ($purpose): code ${code.code}, valid ${BackendState.SMS_CODE_LIFETIME.seconds} s")
            jsonResponse(
                linkedMapOf(
                    "masked_phone" to maskedPhone(phone),
                    "expires_in_seconds" to BackendState.SMS_CODE_LIFETIME.seconds,
                    "retry_after_seconds" to BackendState.SMS_RETRY_AFTER.seconds,
                ),
            )
        },
        BackendRoute("POST", "/api/app/auth/sms/verify", signedIn = false) { call ->
            val phone = requirePhone(call)
            val purpose = call.string("purpose") ?: "login"
            if (purpose != "login") throw BackendError(400, "不支持的验证码用途", "invalid_request")
            useSmsCode(phone, purpose, call.requireString("code"))
            val existing = state.accountByPhone(phone)
            val account = existing ?: newAccount(phone, null, call.string("nickname").orEmpty())
            loginResponse(state.signIn(account, "sms"), isNewUser = existing == null)
        },
        BackendRoute("POST", "/api/app/auth/password/reset", signedIn = false) { call ->
            val phone = requirePhone(call)
            val password = requireNewPassword(call, "new_password")
            val account = state.accountByPhone(phone) ?: throw BackendError(404, "该手机号尚未注册", "account_not_found")
            useSmsCode(phone, "reset_password", call.requireString("code"))
            account.password = password
            state.endSessions(account)
            unit()
        },
        BackendRoute("POST", "/api/app/logout", signedIn = true) { call ->
            state.sessions.remove(call.session!!.token)
            unit()
        },
        BackendRoute("GET", "/api/app/me", signedIn = true) { call ->
            jsonResponse(user(call.session!!, call.query["device_id"]))
        },
        BackendRoute("DELETE", "/api/app/me", signedIn = true) { call ->
            call.requireString("confirmation")
            state.deleteAccount(call.account)
            log("account ${call.account.id} deleted")
            unit()
        },
        BackendRoute("POST", "/api/app/me/password", signedIn = true) { call ->
            val account = call.account
            if (account.password != null && account.password != call.string("old_password")) {
                throw BackendError(400, "原密码不正确", "invalid_old_password")
            }
            account.password = requireNewPassword(call, "new_password")
            state.endSessions(account)
            jsonResponse(linkedMapOf("updated" to true, "requires_reauthentication" to true))
        },
        BackendRoute("GET", "/api/app/me/export", signedIn = true) { call ->
            val account = call.account
            jsonResponse(
                linkedMapOf(
                    "exported_at" to timestamp(Instant.now()),
                    "account" to user(call.session!!),
                    "support_tickets" to account.supportTickets.map(::ticket),
                    "devices_intimacy" to account.intimacy,
                ),
            )
        },
        BackendRoute("GET", "/api/app/profile", signedIn = true) { call -> profile(call.account) },
        BackendRoute("PATCH", "/api/app/profile", signedIn = true) { call ->
            val name = call.requireString("display_name").trim()
            if (name.codePointCount(0, name.length) !in 1..20) throw BackendError(400, "显示昵称需为 1–20 个字符", "display_name_invalid")
            val style = call.requireString("avatar_style")
            if (style !in AVATAR_STYLES) throw BackendError(400, "请选择头像颜色", "avatar_style_invalid")
            val avatar = call.string("avatar_data_url")
            if (avatar != null && !avatar.startsWith("data:image/")) throw BackendError(400, "头像图片格式不支持", "avatar_invalid")
            call.account.apply {
                nickname = name
                avatarStyle = style
                // A PATCH leaves a missing key as it is; an explicit null removes the avatar.
                if (call.body.has("avatar_data_url")) avatarDataUrl = avatar
            }
            profile(call.account)
        },
        BackendRoute("GET", "/api/app/support/tickets", signedIn = true) { call ->
            jsonResponse(mapOf("items" to call.account.supportTickets.sortedByDescending { it.updatedAt }.map(::ticket)))
        },
        BackendRoute("POST", "/api/app/support/tickets", signedIn = true) { call ->
            val category = call.requireString("category")
            if (category !in TICKET_CATEGORIES) throw BackendError(400, "请选择问题类型", "ticket_category_invalid")
            val subject = call.requireString("subject").trim()
            if (subject.codePointCount(0, subject.length) !in 2..80) throw BackendError(400, "标题需为 2–80 个字", "ticket_subject_invalid")
            val message = call.requireString("message").trim()
            if (message.codePointCount(0, message.length) !in 5..2000) throw BackendError(400, "详情需为 5–2000 个字", "ticket_message_invalid")
            val record = SupportTicketRecord(
                state.newId("t"), category, subject, message, call.string("device_id")?.takeIf(String::isNotBlank), Instant.now(),
            )
            call.account.supportTickets += record
            log("support ticket ${record.id} from ${call.account.id} [$category]: $subject")
            jsonResponse(ticket(record))
        },
        BackendRoute("POST", "/api/app/telemetry/api", signedIn = false) { call ->
            state.apiMetrics += TelemetryRecord(call.session?.account?.id, Instant.now(), call.body)
            log("metric ${call.body}")
            unit()
        },
        BackendRoute("POST", "/api/app/telemetry/crash", signedIn = false) { call ->
            state.crashReports += TelemetryRecord(call.session?.account?.id, Instant.now(), call.body)
            log("crash report ${call.body}")
            unit()
        },
    )
}
