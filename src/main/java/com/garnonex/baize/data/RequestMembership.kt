/*
 * Sends one JSON HTTP call and decodes the reply into a MembershipResponse, using the same URL,
 * body, metric and error steps as the user request.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

internal suspend fun BaizeApi.requestMembership(
    path: String,
    accountScope: MembershipRequestScope?,
    body: Any?,
    headers: Map<String, String>,
    method: String
): MembershipResponse {
    val startedAtNanos = System.nanoTime()
    val url = if (path.startsWith("http")) path else {
        val baseUrl = accountScope?.baseUrl ?: store.baseUrl
        baseUrl.trimEnd('/') + path
    }
    // A null body sends no request body; a JsonElement is written as is, and anything else goes
    // through gson.
    val requestBody = body?.let {
        val json = when (it) {
            is JsonElement -> it.toString()
            else -> gson.toJson(it)
        }
        json.toRequestBody(jsonType)
    }
    val builder = if (accountScope != null) requestBuilder(url, accountScope.token) else requestBuilder(url)
    headers.forEach { (key, value) -> builder.header(key, value) }
    builder.method(method, requestBody)
    // use closes the response; the body is read before the status check so the error message and
    // code helpers get the raw text.
    client.newCall(builder.build()).await().use { resp ->
        val raw = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // The timing metric is recorded only when no scope is given or when the scope's token
            // and base URL equal the stored ones, so calls for another account are not counted.
            if (accountScope == null || (accountScope.token == store.token && accountScope.baseUrl == store.baseUrl)) {
                enqueueApiMetric(path, method, resp.code, elapsedMillis(startedAtNanos))
            }
            throw ApiException(resp.code, safeHttpErrorMessage(resp.code, raw), safeHttpErrorCode(resp.code, raw))
        }
        if (accountScope == null || (accountScope.token == store.token && accountScope.baseUrl == store.baseUrl)) {
            enqueueApiMetric(path, method, resp.code, elapsedMillis(startedAtNanos))
        }
        if (raw.isBlank()) throw IOException("服务器返回为空")
        return gson.fromJson(raw, MembershipResponse::class.java)
    }
}
