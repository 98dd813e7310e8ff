/*
 * Sends one JSON HTTP call and parses the reply as a raw Gson JsonElement. The URL base and token
 * come from the optional account scope, or else from the shared store. A metric is queued only for
 * calls made as the store's current account. Non-2xx replies become ApiException, and an empty 2xx
 * body becomes IOException.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun BaizeApi.identityStatusRequest(
    path: String,
    accountScope: MembershipRequestScope?,
    body: Any?,
    headers: Map<String, String>,
    method: String,
): JsonElement {
    val startedAt = System.nanoTime()
    // Absolute paths pass through unchanged; otherwise a trailing slash on the base is dropped, so
    // base "host/api/" and path "/me" give "host/api/me".
    val url = if (path.startsWith("http")) path else "${(accountScope?.baseUrl ?: store.baseUrl).trimEnd('/')}$path"
    val requestBody = body?.let {
        val json = if (it is com.google.gson.JsonElement) it.toString() else gson.toJson(it)
        json.toRequestBody(jsonType)
    }
    val reqBuilder = accountScope?.let { requestBuilder(url, it.token) } ?: requestBuilder(url)
    headers.forEach { (k, v) -> reqBuilder.header(k, v) }
    val request = reqBuilder.method(method, requestBody).build()
    return client.newCall(request).await().use { resp ->
        val raw = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            if (accountScope == null || (accountScope.token == store.token && accountScope.baseUrl == store.baseUrl)) enqueueApiMetric(path, method, resp.code, elapsedMillis(startedAt))
            // Both the message and the error code are derived from the raw body that was read
            // before the status check.
            throw ApiException(resp.code, safeHttpErrorMessage(resp.code, raw), safeHttpErrorCode(resp.code, raw))
        }
        if (accountScope == null || (accountScope.token == store.token && accountScope.baseUrl == store.baseUrl)) enqueueApiMetric(path, method, resp.code, elapsedMillis(startedAt))
        if (JsonElement::class.java == UnitResponse::class.java) {
            @Suppress("UNCHECKED_CAST")
            return@use UnitResponse() as JsonElement
        }
        if (raw.isBlank()) throw IOException("服务器返回为空")
        gson.fromJson(raw, JsonElement::class.java)
    }
}
