// Stand-in for the Baize app's backend, which can't be had here: the state the stand-in server keeps
// in memory (accounts, their sign-in tokens, SMS codes, support tickets and telemetry). Lost at exit.
package com.garnonex.baize.backend

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")

/** Times as the app parses them: with an offset, in Beijing time. */
fun timestamp(instant: Instant): String = OffsetDateTime.ofInstant(instant.truncatedTo(ChronoUnit.SECONDS), SHANGHAI).toString()

class Account(
    val id: String,
    var phone: String?,
    var password: String?,
    var nickname: String,
    val createdAt: Instant,
) {
    var avatarStyle: String = "blue"
    var avatarDataUrl: String? = null
    var spiritPower: Int = BackendState.SPIRIT_POWER_LIMIT
    var spiritPowerUpdatedAt: Instant = createdAt

    /** Intimacy score per device id. */
    val intimacy = mutableMapOf<String, Int>()
    val supportTickets = mutableListOf<SupportTicketRecord>()

    /** The name shown for the account: its nickname, else one made from the phone's last digits. */
    val displayName: String
        get() = nickname.ifBlank { "白泽用户" + phone.orEmpty().takeLast(4) }
}

/** One signed-in token; loginType says how it was obtained (password, sms or demo). */
class Session(val token: String, val account: Account, val loginType: String, val expiresAt: Instant)

class SmsCode(val code: String, val sentAt: Instant, val expiresAt: Instant)

class SupportTicketRecord(
    val id: String,
    val category: String,
    val subject: String,
    val message: String,
    val deviceId: String?,
    val createdAt: Instant,
) {
    var status: String = "open"
    var operatorReply: String? = null
    var updatedAt: Instant = createdAt
}

class TelemetryRecord(val accountId: String?, val receivedAt: Instant, val body: JsonObject)

class BackendState {
    companion object {
        val TOKEN_LIFETIME: Duration = Duration.ofDays(30)
        val SMS_CODE_LIFETIME: Duration = Duration.ofMinutes(5)
        val SMS_RETRY_AFTER: Duration = Duration.ofSeconds(60)
        const val SPIRIT_POWER_LIMIT = 100
    }

    private val random = SecureRandom()
    private var nextId = 1

    val accounts = mutableListOf<Account>()
    val sessions = mutableMapOf<String, Session>()

    /** The last code sent, by phone and purpose (login, register, reset_password). */
    val smsCodes = mutableMapOf<Pair<String, String>, SmsCode>()
    val apiMetrics = mutableListOf<TelemetryRecord>()
    val crashReports = mutableListOf<TelemetryRecord>()
    val devices = DeviceRegistry(this).also { it.loadSeed() }
    val membership = MembershipLedger(this)
    val protections = mutableMapOf<String, AccountProtection>()
    val spiritPower = SpiritPowerBook()
    val ota = OtaRegistry()

    fun newId(prefix: String): String = "${prefix}_${nextId++}"

    fun randomDigits(count: Int): String = (1..count).joinToString("") { random.nextInt(10).toString() }

    fun accountByPhone(phone: String): Account? = accounts.firstOrNull { it.phone == phone }

    fun signIn(account: Account, loginType: String, now: Instant = Instant.now()): Session {
        val bytes = ByteArray(24).also(random::nextBytes)
        val token = bytes.joinToString("") { "%02x".format(it) }
        return Session(token, account, loginType, now.plus(TOKEN_LIFETIME)).also { sessions[token] = it }
    }

    /** The live session of a token, or null when the token is unknown, ended or expired. */
    fun session(token: String, now: Instant = Instant.now()): Session? {
        val session = sessions[token] ?: return null
        if (now.isBefore(session.expiresAt)) return session
        sessions.remove(token)
        return null
    }

    fun endSessions(account: Account) {
        sessions.values.removeIf { it.account === account }
    }

    fun deleteAccount(account: Account) {
        endSessions(account)
        accounts.remove(account)
        account.phone?.let { phone -> smsCodes.keys.removeIf { it.first == phone } }
    }
}
