/*
 * Builds a JSON request from a path, an optional body and extra headers, and runs it on the IO
 * dispatcher. It resolves the URL and token from the account scope, or from the store when there
 * is none. A failed status becomes an ApiException, and a successful body is parsed into T with
 * gson. Timing metrics are queued only while the store still matches the request's credentials.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified T> BaizeApi.fetchDevices(
    path: String,
    accountScope: MembershipRequestScope?,
    body: Any?,
    headers: Map<String, String>,
    method: String,
): T = withContext(Dispatchers.IO) {
    val metricStartNanos = System.nanoTime()
    val url = if (path.startsWith("http")) path else (accountScope?.baseUrl ?: store.baseUrl).trimEnd('/') + path
    val requestBody = body?.let {
        val json = if (it is JsonElement) it.toString() else gson.toJson(it)
        json.toRequestBody(jsonType)
    }
    val requestBuilder = if (accountScope != null) requestBuilder(url, accountScope.token) else requestBuilder(url)
    // header() replaces any value already set under the same name, so a caller header takes the
    // place of one the builder added.
    headers.forEach { (name, value) -> requestBuilder.header(name, value) }
    val request = requestBuilder.method(method, requestBody).build()
    val call = client.newCall(request)
    await(call).use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            // Metrics are only recorded while the request still belongs to the active account.
            val credentialsChanged = accountScope != null &&
                (accountScope.token != store.token || accountScope.baseUrl != store.baseUrl)
            if (!credentialsChanged) {
                enqueueApiMetric(path, method, resp.code, elapsedMillis(metricStartNanos))
            }
            throw ApiException(resp.code, safeHttpErrorMessage(resp.code, text), safeHttpErrorCode(resp.code, text))
        }
        // With no account scope the metric is always queued; with one, it is dropped once the
        // store's token or base URL differs from the ones the request used.
        val credentialsChanged = accountScope != null &&
            (accountScope.token != store.token || accountScope.baseUrl != store.baseUrl)
        if (!credentialsChanged) {
            enqueueApiMetric(path, method, resp.code, elapsedMillis(metricStartNanos))
        }

        // The reply is not parsed for UnitResponse, so an empty body is accepted here but rejected
        // for any other T.
        if (T::class == com.garnonex.baize.data.UnitResponse::class) {
            @Suppress("UNCHECKED_CAST")
            return@use com.garnonex.baize.data.UnitResponse() as T
        }

        if (text.isBlank()) {
            throw IOException("服务器返回为空")
        }
        gson.fromJson(text, T::class.java)
    }
}
