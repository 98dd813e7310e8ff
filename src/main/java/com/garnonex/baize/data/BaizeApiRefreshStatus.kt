/*
 * Issues one JSON HTTP request on the IO dispatcher and maps the reply to the reified type T. The
 * URL comes from the path or the base, the body comes from gson, and auth comes from the scope's
 * token when one is given. The awaited response is closed by `use`, failures raise ApiException,
 * and only active-account calls are timed.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

private suspend inline fun <reified T> BaizeApi.refreshStatusRequest(
    path: String,
    accountScope: MembershipRequestScope?,
    body: Any?,
    headers: Map<String, String>,
    method: String,
): T = withContext(Dispatchers.IO) {
    val startedAt = System.nanoTime()
    // A path starting with "http" bypasses the base URL. Otherwise the base's trailing slashes are
    // dropped before the path is appended, so "/status" never gets a doubled slash.
    val url = if (path.startsWith("http")) {
        path
    } else {
        (accountScope?.baseUrl ?: store.baseUrl).trimEnd('/') + path
    }
    val requestBody = body?.let {
        val json = if (it is JsonElement) it.toString() else gson.toJson(it)
        json.toRequestBody(jsonType)
    }
    val builder = if (accountScope == null) requestBuilder(url) else requestBuilder(url, accountScope.token)
    headers.forEach { (key, value) -> builder.header(key, value) }
    val request = builder.method(method, requestBody).build()
    val response = client.newCall(request).await()
    response.use {
        val text = it.body?.string().orEmpty()
        // Metrics are only recorded for requests made with the active account.
        if (!it.isSuccessful) {
            // Elapsed time is measured from startedAt, which is taken before the URL is built, so
            // it covers request building, the call and reading the body.
            if (accountScope == null || accountScope.token == store.token && accountScope.baseUrl == store.baseUrl) {
                enqueueApiMetric(path, method, it.code, elapsedMillis(startedAt))
            }
            throw ApiException(it.code, safeHttpErrorMessage(it.code, text), safeHttpErrorCode(it.code, text))
        }
        if (accountScope == null || accountScope.token == store.token && accountScope.baseUrl == store.baseUrl) {
            enqueueApiMetric(path, method, it.code, elapsedMillis(startedAt))
        }
        @Suppress("UNCHECKED_CAST")
        if (T::class.java == UnitResponse::class.java) return@use UnitResponse() as T
        if (text.isBlank()) throw IOException("服务器返回为空")
        gson.fromJson(text, T::class.java)
    }
}
