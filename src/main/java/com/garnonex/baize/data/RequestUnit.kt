/*
 * Sends one JSON HTTP call whose reply content is not needed and returns an empty UnitResponse on
 * success. URL, body, headers, metric and error handling match the other request helpers.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun BaizeApi.requestUnit(
    path: String,
    accountScope: MembershipRequestScope?,
    body: Any?,
    headers: Map<String, String>,
    method: String
): UnitResponse {
    // Timing starts before the URL and body are built, so the metric covers serialization as well
    // as the network call.
    val startedAtNanos = System.nanoTime()
    val url = if (path.startsWith("http")) path else {
        val baseUrl = accountScope?.baseUrl ?: store.baseUrl
        baseUrl.trimEnd('/') + path
    }
    val requestBody = body?.let {
        val json = when (it) {
            is JsonElement -> it.toString()
            else -> gson.toJson(it)
        }
        json.toRequestBody(jsonType)
    }
    val builder = if (accountScope != null) requestBuilder(url, accountScope.token) else requestBuilder(url)
    // Caller headers are applied after the builder is made, so each one replaces any header of the
    // same name already on it.
    headers.forEach { (key, value) -> builder.header(key, value) }
    builder.method(method, requestBody)
    client.newCall(builder.build()).await().use { resp ->
        val raw = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            val shouldRecord = accountScope == null ||
                (accountScope.token == store.token && accountScope.baseUrl == store.baseUrl)
            if (shouldRecord) {
                enqueueApiMetric(path, method, resp.code, elapsedMillis(startedAtNanos))
            }
            throw ApiException(resp.code, safeHttpErrorMessage(resp.code, raw), safeHttpErrorCode(resp.code, raw))
        }
        val shouldRecord = accountScope == null ||
            (accountScope.token == store.token && accountScope.baseUrl == store.baseUrl)
        if (shouldRecord) {
            enqueueApiMetric(path, method, resp.code, elapsedMillis(startedAtNanos))
        }
        // The raw body is read but not parsed here, so a blank or unexpected success body does not
        // raise an error.
        return UnitResponse()
    }
}
