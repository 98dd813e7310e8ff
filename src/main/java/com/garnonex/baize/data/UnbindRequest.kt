/*
 * Sends one JSON request through the shared client and returns a fresh UnitResponse on success
 * without parsing the body. The account's base URL and token come from accountScope when it is
 * given, otherwise from store. A timing metric is queued on success and on failure, but only when
 * the scope matches the store's current token and base URL. Responses that are not successful
 * become an ApiException.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun BaizeApi.unbindRequest(
    path: String,
    accountScope: MembershipRequestScope?,
    body: Any?,
    headers: Map<String, String>,
    method: String,
): UnitResponse {
    val startNanos = System.nanoTime()
    // A path starting with http is used as it stands; otherwise it is appended to the scope's base
    // URL, or to the store's when no scope is passed.
    val url = if (path.startsWith("http")) path else (accountScope?.baseUrl ?: store.baseUrl) + path
    val requestBody = body?.let {
        val json = if (it is JsonElement) it.toString() else gson.toJson(it)
        json.toRequestBody(jsonType)
    }
    val builder = if (accountScope != null) requestBuilder(url, accountScope.token) else requestBuilder(url)
    headers.forEach { (key, value) -> builder.header(key, value) }
    val request = builder.method(method, requestBody).build()
    return client.newCall(request).await().use { response ->
        val raw = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            val isCurrentMetricScope = accountScope == null || (
                accountScope.token == store.token && accountScope.baseUrl == store.baseUrl
            )
            if (isCurrentMetricScope) {
                enqueueApiMetric(path, method, response.code, elapsedMillis(startNanos))
            }
            throw ApiException(response.code, safeHttpErrorMessage(response.code, raw), safeHttpErrorCode(response.code, raw))
        }
        val isCurrentMetricScope = accountScope == null || (
            accountScope.token == store.token && accountScope.baseUrl == store.baseUrl
        )
        if (isCurrentMetricScope) {
            enqueueApiMetric(path, method, response.code, elapsedMillis(startNanos))
        }
        if (UnitResponse::class.java == UnitResponse::class.java) {
            UnitResponse()
        } else if (raw.isBlank()) {
            throw IOException("服务器返回为空")
        } else {
            gson.fromJson(raw, UnitResponse::class.java)
        }
    }
}
