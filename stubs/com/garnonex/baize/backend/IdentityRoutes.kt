// Stand-in for the Baize app's backend, which can't be had here: real-name identity and minor mode.
// The identity check stands in for the sign-in provider's: a well-formed name and an 18-character ID
// number whose own check digit holds are taken as matching, and the age band comes from the number's
// birth date. Only the result is kept per account, never the name or the number.
package com.garnonex.baize.backend

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import okhttp3.mockwebserver.MockResponse

private const val CONSENT_VERSION = "identity-v1-20261012"
private val ID_NUMBER = Regex("[0-9]{17}[0-9X]")
private val NAME = Regex("[\\p{L}\\p{M}][\\p{L}\\p{M} ·•]{0,63}")
private val ID_WEIGHTS = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
private const val ID_CHECK_DIGITS = "10X98765432"
private val BIRTH_DATE = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT)
private const val PIN_ATTEMPTS = 5
private val PIN_LOCK = Duration.ofMinutes(15)

/** What the stand-in keeps for one account: its identity result and its minor mode. */
class AccountProtection {
    var ageBand: String? = null
    var verifiedAt: Instant? = null
    var correctionRequestedAt: Instant? = null
    var revision = 0L
    var manualEnabled = false
    var identityEnforced = false
    var pin: String? = null
    var failedPins = 0
    var lockedUntil: Instant? = null

    val minorModeEnabled: Boolean get() = manualEnabled || identityEnforced
}

fun BackendState.protection(account: Account): AccountProtection = protections.getOrPut(account.id) { AccountProtection() }

/** The ID number's own check: the 18th character from the weighted sum of the first 17 digits. */
private fun checkDigitHolds(id: String): Boolean =
    ID_CHECK_DIGITS[ID_WEIGHTS.indices.sumOf { ID_WEIGHTS[it] * (id[it] - '0') } % 11] == id[17]

fun identityRoutes(state: BackendState, log: (String) -> Unit): List<BackendRoute> {
    fun identity(record: AccountProtection): MockResponse = jsonResponse(
        mapOf(
            "identity" to linkedMapOf(
                "status" to if (record.verifiedAt != null) "verified" else "unverified",
                "age_band" to record.ageBand,
                "verified_at" to record.verifiedAt?.let(::timestamp),
                "correction_status" to if (record.correctionRequestedAt != null) "review_required" else "none",
                "correction_requested_at" to record.correctionRequestedAt?.let(::timestamp),
                "available" to true,
                "provider" to "aliyun_id2meta",
                "consent_version" to CONSENT_VERSION,
            ),
        ),
    )

    fun minorMode(record: AccountProtection): MockResponse = jsonResponse(
        mapOf(
            "minor_mode" to linkedMapOf(
                "enabled" to record.minorModeEnabled,
                "purchases_blocked" to record.minorModeEnabled,
                "revision" to record.revision,
                "manual_enabled" to record.manualEnabled,
                "identity_enforced" to record.identityEnforced,
                "pin_configured" to (record.pin != null),
            ),
        ),
    )

    fun requirePin(call: BackendCall, name: String): String =
        call.string(name)?.takeIf { it.length == 4 && it.all { c -> c in '0'..'9' } }
            ?: throw BackendError(400, "请输入4位数字密码", "minor_mode_pin_invalid")

    fun requireRevision(call: BackendCall, record: AccountProtection) {
        if (call.body.get("expected_revision")?.asLongOrNull() != record.revision) {
            throw BackendError(409, "模式状态已更新，请确认后重试", "minor_mode_conflict")
        }
    }

    return listOf(
        BackendRoute("GET", "/api/app/identity", signedIn = true) { call -> identity(state.protection(call.account)) },
        BackendRoute("POST", "/api/app/identity/verify", signedIn = true) { call ->
            val record = state.protection(call.account)
            if (call.body.get("consent")?.asBooleanOrNull() != true || call.string("consent_version") != CONSENT_VERSION) {
                throw BackendError(400, "请阅读并同意实名认证信息处理说明", "identity_consent_required")
            }
            val name = call.string("name")?.trim().orEmpty()
            val id = call.string("id_number").orEmpty()
            val birth = runCatching { LocalDate.parse(id.substring(6, 14), BIRTH_DATE) }.getOrNull()
            val today = LocalDate.now(SHANGHAI)
            if (!NAME.matches(name) || !ID_NUMBER.matches(id) || birth == null || birth.isAfter(today)) {
                throw BackendError(400, "请检查姓名和18位身份证号", "identity_invalid_input")
            }
            val correction = when (call.string("purpose")) {
                "initial" -> false
                "correction" -> true
                else -> throw BackendError(400, "请检查姓名和18位身份证号", "identity_invalid_input")
            }
            if (correction != (record.verifiedAt != null) || record.correctionRequestedAt != null) {
                throw BackendError(409, "认证正在处理中，请稍后刷新结果", "identity_in_progress")
            }
            if (!checkDigitHolds(id)) throw BackendError(400, "姓名与身份证信息不一致", "identity_mismatch")
            val age = Period.between(birth, today).years
            if (age < 14) throw BackendError(403, "未满14岁需要监护核验", "identity_guardian_required")
            val band = if (age >= 18) "adult" else "14_17"
            val now = Instant.now()
            if (correction && record.ageBand == "14_17" && band == "adult") {
                // A minor corrected to an adult waits for review and keeps the current result.
                record.correctionRequestedAt = now
            } else {
                record.ageBand = band
                record.verifiedAt = now
                if (record.identityEnforced != (band == "14_17")) {
                    record.identityEnforced = band == "14_17"
                    record.revision++
                }
            }
            log("identity of ${call.account.id}: $band${if (record.correctionRequestedAt != null) ", correction under review" else ""}")
            identity(record)
        },
        BackendRoute("GET", "/api/app/minor-mode", signedIn = true) { call -> minorMode(state.protection(call.account)) },
        BackendRoute("POST", "/api/app/minor-mode/enable", signedIn = true) { call ->
            val record = state.protection(call.account)
            val pin = requirePin(call, "pin")
            if (pin != requirePin(call, "pin_confirmation")) throw BackendError(400, "两次输入的密码不一致", "minor_mode_pin_mismatch")
            requireRevision(call, record)
            if (record.minorModeEnabled) throw BackendError(409, "模式状态已更新，请确认后重试", "minor_mode_conflict")
            record.manualEnabled = true
            record.pin = pin
            record.failedPins = 0
            record.revision++
            minorMode(record)
        },
        BackendRoute("POST", "/api/app/minor-mode/disable", signedIn = true) { call ->
            val record = state.protection(call.account)
            val pin = requirePin(call, "pin")
            if (record.identityEnforced) throw BackendError(403, "已按实名信息开启未成年人模式，无法通过密码关闭", "minor_mode_identity_enforced")
            requireRevision(call, record)
            if (!record.manualEnabled) throw BackendError(409, "模式状态已更新，请确认后重试", "minor_mode_conflict")
            val now = Instant.now()
            if (record.lockedUntil?.isAfter(now) == true) throw BackendError(429, "尝试次数过多，请稍后再试", "minor_mode_locked")
            if (pin != record.pin) {
                record.failedPins++
                if (record.failedPins >= PIN_ATTEMPTS) {
                    record.failedPins = 0
                    record.lockedUntil = now.plus(PIN_LOCK)
                }
                throw BackendError(400, "密码不正确，请重试", "minor_mode_pin_incorrect")
            }
            record.manualEnabled = false
            record.pin = null
            record.failedPins = 0
            record.revision++
            minorMode(record)
        },
    )
}

private fun com.google.gson.JsonElement.asLongOrNull(): Long? =
    takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asJsonPrimitive?.asString?.toLongOrNull()

private fun com.google.gson.JsonElement.asBooleanOrNull(): Boolean? =
    takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
