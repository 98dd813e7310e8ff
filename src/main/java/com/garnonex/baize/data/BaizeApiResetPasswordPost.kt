/*
 * Builds one HTTP request against the scoped or stored base URL, awaits it, and turns a 2xx reply
 * into a UnitResponse or any other status into an ApiException. Queued latency metrics cover both
 * outcomes, but only for the store's current account.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun BaizeApi.postResetPassword(
    path: String,
    accountScope: MembershipRequestScope?,
    body: Any?,
    headers: Map<String, String>,
    method: String
): UnitResponse {
    // The clock starts before the body is serialized, so the recorded time includes serialization
    // as well as the network wait.
    val startNanos = System.nanoTime()
    // A path starting with "http" is used unchanged; otherwise trailing slashes on the base are
    // trimmed, so base ".../v1/" plus "/reset" gives ".../v1/reset".
    val url = if (path.startsWith("http")) path else (accountScope?.baseUrl ?: store.baseUrl).trimEnd('/') + path
    val requestBody = body?.let {
        val bodyJson = if (it is JsonElement) it.toString() else gson.toJson(it)
        bodyJson.toRequestBody(jsonType)
    }
    val requestBuilder = if (accountScope == null) requestBuilder(url) else requestBuilder(url, accountScope.token)
    
    // Caller headers are applied after the builder's defaults, and header() replaces any earlier
    // value with the same name.
    headers.forEach { (k, v) -> requestBuilder.header(k, v) }
    val request = requestBuilder.method(method, requestBody).build()
    
    return await(client.newCall(request)).use { response ->
        val responseText = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // Metrics are only recorded for requests made with the currently stored account
            if (accountScope == null || accountScope.token == store.token && accountScope.baseUrl == store.baseUrl) {
                enqueueApiMetric(path, method, response.code, elapsedMillis(startNanos))
            }
            throw ApiException(
                response.code,
                safeHttpErrorMessage(response.code, responseText),
                safeHttpErrorCode(response.code, responseText)
            )
        }
        if (accountScope == null || accountScope.token == store.token && accountScope.baseUrl == store.baseUrl) {
            enqueueApiMetric(path, method, response.code, elapsedMillis(startNanos))
        }
        if (UnitResponse::class == UnitResponse::class) {
            // A success returns a fresh UnitResponse here, so the reply text is read but never
            // parsed.
            return UnitResponse()
        }
        if (responseText.isBlank()) throw IOException("服务器返回为空")
        gson.fromJson(responseText, UnitResponse::class.java)
    }
}
