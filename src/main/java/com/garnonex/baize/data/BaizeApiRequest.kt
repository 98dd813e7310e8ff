/*
 * Generic form of the same request pipeline, where the reified T picks the result type at each
 * call site so one inline body serves every endpoint.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * It is inline and reified so that T::class is known at runtime for the UnitResponse check and for
 * gson decoding.
 */
suspend inline fun <reified T : Any> BaizeApi.request(
    path: String,
    accountScope: MembershipRequestScope? = null,
    body: Any? = null,
    headers: Map<String, String> = emptyMap(),
    method: String = "GET",
): T {
    val startedAt = System.nanoTime()
    val url = if (path.startsWith("http")) path else (accountScope?.baseUrl ?: store.baseUrl).trimEnd('/') + path
    val requestBody = body?.let {
        val json = if (it is JsonElement) it.toString() else gson.toJson(it)
        json.toRequestBody(jsonType)
    }
    val builder = if (accountScope != null) requestBuilder(url, accountScope.token) else requestBuilder(url)
    // header replaces any value of the same name already set by requestBuilder, so callers can
    // override its defaults.
    headers.forEach { (k, v) -> builder.header(k, v) }
    val req = builder.method(method, requestBody).build()
    return client.newCall(req).await().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                if (accountScope == null || accountScope.token == store.token && accountScope.baseUrl == store.baseUrl) {
                    enqueueApiMetric(path, method, resp.code, elapsedMillis(startedAt))
                }
                val safeMessage = safeHttpErrorMessage(resp.code, text)
                throw ApiException(resp.code, safeMessage, safeHttpErrorCode(resp.code, text))
            }
            if (accountScope == null || accountScope.token == store.token && accountScope.baseUrl == store.baseUrl) {
                enqueueApiMetric(path, method, resp.code, elapsedMillis(startedAt))
            }
            // UnitResponse skips decoding, so an empty success body is accepted. Any other type
            // with a blank body throws IOException, and otherwise gson maps the text into T.
            if (T::class == UnitResponse::class) {
                UnitResponse() as T
            } else if (text.isBlank()) {
                throw IOException("服务器返回为空")
            } else {
                gson.fromJson(text, T::class.java)
            }
        }
}
