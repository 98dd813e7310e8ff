/*
 * Performs a suspending HTTP call and returns its body parsed as a DialogueListResponse. The
 * target is the scope's base URL when a scope is given, else the store's, and the scope's token
 * selects the request builder. Elapsed time, from before the URL is built to after the body is
 * read, goes to enqueueApiMetric on success and on error, but only when the scope is null or
 * matches the stored token and base URL. Non-success statuses become ApiException.
 */
package com.garnonex.baize.data

import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun BaizeApi.dialoguesRequest(
    path: String,
    accountScope: MembershipRequestScope?,
    body: Any?,
    headers: Map<String, String>,
    method: String
): DialogueListResponse {
    val requestStartedAtNanos = System.nanoTime()
    val url = if (path.startsWith("http")) path else {
        val base = accountScope?.baseUrl ?: this.store.baseUrl
        base.trimEnd('/') + path
    }
    // A null body sends no request body; a JsonElement is written by its own toString, and
    // anything else goes through gson.
    val requestBody = body?.let {
        val jsonStr = if (it is com.google.gson.JsonElement) it.toString() else gson.toJson(it)
        jsonStr.toRequestBody(jsonType)
    }
    val requestBuilder = accountScope?.let { requestBuilder(url, it.token) } ?: requestBuilder(url)
    // Caller headers are set after the builder's own, so a header with the same name replaces the
    // builder's value.
    headers.forEach { (key, value) -> requestBuilder.header(key, value) }
    val request = requestBuilder
        .method(method, requestBody)
        .build()
    val response = client.newCall(request).await()
    response.use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // Metrics are only recorded for requests made as the currently stored account.
            if (accountScope == null || (accountScope.token == this.store.token && accountScope.baseUrl == this.store.baseUrl)) {
                enqueueApiMetric(path, method, resp.code, elapsedMillis(requestStartedAtNanos))
            }
            throw ApiException(
                resp.code,
                safeHttpErrorMessage(resp.code, text),
                safeHttpErrorCode(resp.code, text)
            )
        }
        if (accountScope == null || (accountScope.token == this.store.token && accountScope.baseUrl == this.store.baseUrl)) {
            enqueueApiMetric(path, method, resp.code, elapsedMillis(requestStartedAtNanos))
        }

        return when (DialogueListResponse::class.java) {
            UnitResponse::class.java -> {
                @Suppress("UNCHECKED_CAST")
                UnitResponse() as DialogueListResponse
            }
            else -> {
                if (text.isBlank()) throw IOException("\u670d\u52a1\u5668\u8fd4\u56de\u4e3a\u7a7a")
                gson.fromJson(text, DialogueListResponse::class.java)
            }
        }
    }
}
