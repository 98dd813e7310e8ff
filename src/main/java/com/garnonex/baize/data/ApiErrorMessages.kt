/*
 * Turns HTTP error bodies and thrown errors into short user-facing text, falling back to
 * SERVICE_UNAVAILABLE_MESSAGE whenever anything is doubtful. Both safeHttpErrorMessage and
 * membershipErrorMessage pass their candidate text through safeBusinessMessage, which rejects
 * control characters, overly long text and matches of unsafeErrorText. safeHttpErrorCode
 * separately streams the body to pull out a lowercase "code" field. Only 4xx statuses with bodies
 * of at most 16 KiB are read at all.
 */
package com.garnonex.baize.data

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import java.util.concurrent.CancellationException

internal const val SERVICE_UNAVAILABLE_MESSAGE = "服务暂时不可用，请稍后重试。"

private val strictErrorJson = GsonBuilder().setStrictness(Strictness.STRICT).create()

/**
 * Case-insensitively rejects angle brackets, including their HTML entity forms, along with
 * stack-trace wording and web-server names.
 */
private val unsafeErrorText = Regex(
    "<|>|&(?:lt|gt);|&#0*(?:60|62);|&#x0*(?:3c|3e);|traceback|exception|stack\\s*trace|\\bat\\s+[\\w.$]+\\([^)]*:\\d+\\)|nginx|openresty|apache|uvicorn|gunicorn",
    RegexOption.IGNORE_CASE,
)

private fun safeBusinessMessage(text: String): String? {
    // This check runs before trimming, so a control character or line/paragraph separator even in
    // surrounding whitespace rejects the whole text.
    if (text.any { it.isISOControl() || it.code == 0x2028 || it.code == 0x2029 }) return null
    val trimmed = text.trim()
    return trimmed
        .takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= 200 && !unsafeErrorText.containsMatchIn(it) }
}

@PublishedApi internal fun safeHttpErrorMessage(statusCode: Int, raw: String): String {
    if (statusCode !in 400..499 || raw.length > 16 * 1024) return SERVICE_UNAVAILABLE_MESSAGE
    val json = runCatching { strictErrorJson.fromJson(raw, JsonObject::class.java) }.getOrNull()
        ?: return SERVICE_UNAVAILABLE_MESSAGE
    val candidate = listOf("error", "message", "detail")
        .firstNotNullOfOrNull { key -> json.get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString }
    return candidate?.let { safeBusinessMessage(it) } ?: SERVICE_UNAVAILABLE_MESSAGE
}

@PublishedApi internal fun safeHttpErrorCode(statusCode: Int, raw: String): String? {
    if (statusCode !in 400..499 || raw.length > 16 * 1024) return null
    return runCatching {
        JsonReader(StringReader(raw)).use { reader ->
            reader.setStrictness(Strictness.STRICT)
            if (reader.peek() != JsonToken.BEGIN_OBJECT) return@use null
            var code: String? = null
            val names = mutableSetOf<String>()
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // A repeated key rejects the whole body, so a second "code" cannot override the
                // first.
                if (!names.add(name)) return@use null
                if (name == "code") {
                    if (reader.peek() != JsonToken.STRING) return@use null
                    code = reader.nextString()
                    if (!code.matches(Regex("[a-z][a-z0-9_]{0,63}"))) return@use null
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
            if (reader.peek() != JsonToken.END_DOCUMENT) return@use null
            code
        }
    }.getOrNull()
}

internal fun Throwable.membershipErrorMessage(): String {
    // Rethrows cancellation so coroutine cancellation is not turned into a message.
    if (this is CancellationException) throw this
    return (this as? ApiException)
        ?.takeIf { it.statusCode in 400..499 }
        ?.message
        ?.let(::safeBusinessMessage)
        ?: SERVICE_UNAVAILABLE_MESSAGE
}
