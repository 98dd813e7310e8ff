/*
 * Sends a JSON request to the backend and decodes the reply into a LoginResponse. The URL,
 * optional body and extra headers go into one OkHttp request. The awaited response body is read
 * once. A failed status becomes an ApiException with a sanitized message and code, and a timing
 * metric is queued only for calls made with the store's own token and base URL.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun BaizeApi.registerPost(
    path: String,
    accountScope: MembershipRequestScope? = null,
    body: Any? = null,
    headers: Map<String, String> = emptyMap(),
    method: String = "POST"
): LoginResponse {
    val startedAt = System.nanoTime()
    // A path starting with "http" is used as is. Otherwise trailing slashes are trimmed from the
    // base, so a base ending in "/" plus "/v1/login" joins with a single slash.
    val url = if (path.startsWith("http")) path else (accountScope?.baseUrl ?: store.baseUrl).trimEnd('/') + path
    val requestBody = body?.let {
        val json = if (it is JsonElement) it.toString() else gson.toJson(it)
        json.toRequestBody(jsonType)
    }
    val builder = if (accountScope != null) requestBuilder(url, accountScope.token) else requestBuilder(url)
    headers.forEach { (name, value) -> builder.header(name, value) }
    val request = builder.method(method, requestBody).build()
    return client.newCall(request).await().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // This reads as a null scope OR (same token AND same base URL), so requests made for
            // another account add no metric.
            if (accountScope == null || accountScope.token == store.token && accountScope.baseUrl == store.baseUrl) {
                enqueueApiMetric(path, method, response.code, elapsedMillis(startedAt))
            }
            val safeMessage = safeHttpErrorMessage(response.code, text)
            throw ApiException(response.code, safeMessage, safeHttpErrorCode(response.code, text))
        }
        if (accountScope == null || accountScope.token == store.token && accountScope.baseUrl == store.baseUrl) {
            enqueueApiMetric(path, method, response.code, elapsedMillis(startedAt))
        }
        if (LoginResponse::class == UnitResponse::class) {
            UnitResponse() as LoginResponse
        } else if (text.isBlank()) {
            throw IOException("服务器返回为空")
        } else {
            gson.fromJson(text, LoginResponse::class.java)
        }
    }
}
