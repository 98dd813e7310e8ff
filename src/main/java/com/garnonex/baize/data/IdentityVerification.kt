/*
 * Turns a server identity response into an IdentityStatus, checks name and ID-number input before
 * submission, and maps identity errors to Chinese user messages. Parsing fails on any missing key,
 * wrong JSON type, unknown status value, unparsable timestamp or contradictory combination, and
 * every such failure throws the same IOException from invalidIdentity. The two helper extensions
 * require each key to be present but accept an explicit JSON null. The provider and consent
 * version must also equal fixed values.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.time.OffsetDateTime
import java.util.concurrent.CancellationException

/**
 * The parser rejects any response whose consent_version is not exactly this string.
 */
internal const val IDENTITY_CONSENT_VERSION = "identity-v1-20261012"

/**
 * Returning Nothing lets this sit on the right of an elvis operator, and callers cannot tell which
 * check failed.
 */
private fun invalidIdentity(): Nothing = throw IOException("实名认证状态暂时无法确认。")

/**
 * An explicit JSON null returns null, while a number, boolean, object or array throws, so
 * {"age_band": 14} fails but {"age_band": null} yields null.
 */
private fun JsonObject.requiredStringOrNull(key: String): String? {
    if (!has(key)) invalidIdentity()
    val value = get(key)
    if (value.isJsonNull) return null
    if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) invalidIdentity()
    return value.asString ?: invalidIdentity()
}

/**
 * The string is returned unchanged and is only checked by OffsetDateTime.parse, so a value without
 * an offset, such as a bare date, throws.
 */
private fun JsonObject.requiredDateOrNull(key: String): String? =
    requiredStringOrNull(key)?.also { date ->
        runCatching { OffsetDateTime.parse(date) }.getOrElse { invalidIdentity() }
    }

internal fun parseIdentityStatus(response: JsonElement): IdentityStatus {
    if (!response.isJsonObject) invalidIdentity()
    val root = response.asJsonObject
    val identity = root.get("identity")
    if (identity == null || !identity.isJsonObject) invalidIdentity()
    val obj = identity.asJsonObject
    val status =
        obj.requiredStringOrNull("status")
            ?.takeIf { it in setOf("unverified", "verified") }
            ?: invalidIdentity()
    val ageBand = obj.requiredStringOrNull("age_band")
    val verifiedAt = obj.requiredDateOrNull("verified_at")
    val correctionStatus =
        obj.requiredStringOrNull("correction_status")
            ?.takeIf { it in setOf("none", "review_required") }
            ?: invalidIdentity()
    val correctionRequestedAt = obj.requiredDateOrNull("correction_requested_at")
    val availableElement = obj.get("available")
    if (availableElement == null ||
        !availableElement.isJsonPrimitive ||
        !availableElement.asJsonPrimitive.isBoolean
    ) {
        invalidIdentity()
    }
    // A null or absent value also fails here, since null never equals either fixed value.
    if (obj.requiredStringOrNull("provider") != "aliyun_id2meta" ||
        obj.requiredStringOrNull("consent_version") != IDENTITY_CONSENT_VERSION
    ) {
        invalidIdentity()
    }
    // A verified status needs an age band of "14_17" or "adult" plus a timestamp, and an
    // unverified status must carry no band, no timestamp and no correction.
    val verifiedConsistent =
        when (status) {
            "verified" -> ageBand in setOf("14_17", "adult") && verifiedAt != null
            "unverified" -> ageBand == null && verifiedAt == null && correctionStatus == "none"
            else -> false
        }
    if (!verifiedConsistent) invalidIdentity()
    // Together with the check above, review_required can only occur on a verified 14_17 record
    // that has a request timestamp.
    val correctionConsistent =
        when (correctionStatus) {
            "review_required" -> correctionRequestedAt != null && ageBand == "14_17"
            "none" -> correctionRequestedAt == null
            else -> false
        }
    if (!correctionConsistent) invalidIdentity()
    return IdentityStatus(
        status = status,
        ageBand = ageBand,
        verifiedAt = verifiedAt,
        available = availableElement.asBoolean,
        correctionStatus = correctionStatus,
        correctionRequestedAt = correctionRequestedAt,
    )
}

/**
 * After trimming, this counts code points rather than chars, allowing 1 to 64, and needs at least
 * one letter. Each code point must be a letter, a combining mark, a space, a middle dot or a
 * bullet, so "张三" passes and "A1" fails on the digit.
 */
internal fun validIdentityName(name: String): Boolean {
    val normalized = name.trim()
    val codePoints = normalized.codePoints().toArray()
    if (codePoints.size !in 1..64 ||
        codePoints.none(Character::isLetter) ||
        codePoints.any { character ->
            !Character.isLetter(character) &&
                Character.getType(character) !in
                setOf(
                    Character.NON_SPACING_MARK.toInt(),
                    Character.COMBINING_SPACING_MARK.toInt(),
                    Character.ENCLOSING_MARK.toInt(),
                ) &&
                character !in
                setOf(
                    ' '.code,
                    '\u00B7'.code,
                    '\u2022'.code,
                )
        }
    ) {
        return false
    }
    return true
}

/**
 * Regex.matches must match the whole ID, so exactly 17 digits plus a digit or X/x are required,
 * and surrounding spaces fail.
 */
internal fun validIdentityInput(name: String, id: String): Boolean =
    validIdentityName(name) && Regex("""[0-9]{17}[0-9Xx]""").matches(id)

/**
 * Cancellation is rethrown so it is never turned into a message. A code that is not listed, or a
 * throwable that is not an ApiException, falls back to a 401 login message or a generic retry
 * message.
 */
internal fun Throwable.identityErrorMessage(): String {
    if (this is CancellationException) throw this
    val error = this as? ApiException
    return when (error?.code) {
        "identity_consent_required" -> "请阅读并同意本次实名认证信息处理说明。"
        "identity_mismatch" -> "姓名与身份证信息不一致，请核对后重试。"
        "identity_guardian_required" -> "未满14岁的实际使用者需要监护核验，请前往帮助与售后。"
        "identity_rate_limited" -> "认证尝试次数过多，请稍后再试。"
        "identity_invalid_input" -> "请检查姓名和18位身份证号。"
        "identity_in_progress" -> "认证正在处理中，请稍后刷新结果。"
        "identity_unavailable" -> "实名认证服务暂未开放或暂时不可用，请稍后重试。"
        else ->
            if (error?.statusCode == 401) {
                "登录状态已失效，请重新登录。"
            } else {
                "实名认证状态暂时无法确认，请联网后重试。"
            }
    }
}
