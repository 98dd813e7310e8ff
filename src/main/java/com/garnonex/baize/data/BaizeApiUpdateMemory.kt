/*
 * Sends one JSON HTTP request for BaizeApi and turns the reply into a typed value. The URL is
 * resolved against the scoped or stored base, the body is serialized with gson, and the call is
 * awaited. The reply is read once and timed, then either thrown as ApiException, returned as
 * UnitResponse, or parsed into T.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import kotlin.io.use
import okhttp3.RequestBody.Companion.toRequestBody

// ===== 运行骨架与请求内核 =====
internal suspend inline fun <reified T> BaizeApi.updateMemoryRequest(
    path: String,
    accountScope: MembershipRequestScope?,
    body: Any?,
    headers: Map<String, String>,
    method: String
): T {
    val metricStartedAt = System.nanoTime()
    // Paths starting with http are used as they are; otherwise trailing slashes are trimmed from
    // the base, so a base ending v1/ plus path /me gives v1/me.
    val url = if (path.startsWith("http")) path else {
        val scopedBase = accountScope?.baseUrl ?: store.baseUrl
        scopedBase.trimEnd('/') + path
    }
    val requestBody = body?.let {
        val json = if (it is JsonElement) it.toString() else gson.toJson(it)
        json.toRequestBody(jsonType)
    }
    val requestBuilder = if (accountScope != null) requestBuilder(url, accountScope.token) else requestBuilder(url)
    headers.forEach { (key, value) -> requestBuilder.header(key, value) }
    val request = requestBuilder.method(method, requestBody).build()
    client.newCall(request).await().use { response ->
        val text = response.body?.string().orEmpty()
        // Metrics are only recorded for the currently active account.
        val sameAccount = accountScope == null || (accountScope.token == store.token && accountScope.baseUrl == store.baseUrl)
        if (!response.isSuccessful) {
            if (sameAccount) enqueueApiMetric(path, method, response.code, metricStartedAt.elapsedMillis())
            throw ApiException(response.code, safeHttpErrorMessage(response.code, text), safeHttpErrorCode(response.code, text))
        }
        if (sameAccount) enqueueApiMetric(path, method, response.code, metricStartedAt.elapsedMillis())
        // UnitResponse is returned before the blank check, so an empty success body is accepted
        // only for this type.
        if (T::class == UnitResponse::class) return UnitResponse() as T
        if (text.isBlank()) throw IOException("服务器返回为空")
        return gson.fromJson(text, T::class.java)
    }
}
