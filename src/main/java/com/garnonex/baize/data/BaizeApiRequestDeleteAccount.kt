/*
 * Sends one HTTP request through BaizeApi's shared client and returns a UnitResponse once the
 * server answers with a success status. The URL, body and auth header are built first, then the
 * call is awaited, metrics are queued and the status is checked. A non-success status becomes an
 * ApiException carrying the status code, plus a message and an error code taken from the raw body.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

internal suspend fun BaizeApi.requestDeleteAccount(
    path: String,
    requestScope: MembershipRequestScope?,
    body: Any?,
    headers: Map<String, String>,
    method: String
): UnitResponse {
    val startedAt = System.nanoTime()
    // A path starting with http is used as is. Otherwise the scope's base URL, or the stored one,
    // has its trailing slashes removed before the path is appended, so a base ending in / plus /v1
    // yields a single slash.
    val url = if (path.startsWith("http")) path else (requestScope?.baseUrl ?: store.baseUrl).trimEnd('/') + path
    val requestBody = body?.let {
        val json = if (it is JsonElement) it.toString() else gson.toJson(it)
        json.toRequestBody(jsonType)
    }
    val builder = requestScope
        ?.let { requestBuilder(url = url, token = it.token) }
        ?: requestBuilder(url)
    headers.forEach { (k, v) -> builder.header(k, v) }
    val request = builder.method(method, requestBody).build()
    await(client.newCall(request)).use { response ->
        val raw = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // Metrics are only recorded for requests made with the currently stored account.
            if (requestScope == null || (requestScope.token == store.token && requestScope.baseUrl == store.baseUrl)) {
                enqueueApiMetric(path = path, method = method, statusCode = response.code, durationMillis = elapsedMillis(startedAt))
            }
            throw ApiException(response.code, safeHttpErrorMessage(statusCode = response.code, raw = raw), safeHttpErrorCode(statusCode = response.code, raw = raw))
        }
        if (requestScope == null || (requestScope.token == store.token && requestScope.baseUrl == store.baseUrl)) {
            enqueueApiMetric(path = path, method = method, statusCode = response.code, durationMillis = elapsedMillis(startedAt))
        }
        if (UnitResponse::class == UnitResponse::class) return UnitResponse()
        if (raw.isBlank()) throw IOException("服务器返回为空")
        return gson.fromJson(raw, UnitResponse::class.java)
    }
}
