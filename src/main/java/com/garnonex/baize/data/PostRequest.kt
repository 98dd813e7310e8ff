/*
 * Performs an HTTP call, POST unless told otherwise, and returns the reply decoded as untyped
 * JSON. The target URL and bearer token come from the account scope when given, or the stored
 * account otherwise. The body, if any, is sent as JSON along with any extra headers. Error
 * statuses raise ApiException and blank replies raise IOException, after a metric is queued for
 * calls made under the stored account.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun BaizeApi.postRequest(
    path: String,
    accountScope: MembershipRequestScope? = null,
    body: Any? = null,
    headers: Map<String, String> = emptyMap(),
    method: String = "POST",
): Any? {
    val startedAt = System.nanoTime()
    val url = if (path.startsWith("http")) path else {
        val base = (accountScope?.baseUrl ?: store.baseUrl).trimEnd('/')
        "$base$path"
    }
    // JsonElement bodies keep their exact JSON text; other objects are converted by gson, and null
    // means the request has no body.
    val requestBody = body?.let { data ->
        val json = if (data is JsonElement) data.toString() else gson.toJson(data)
        json.toRequestBody(jsonType)
    }
    val requestBuilder = if (accountScope == null) requestBuilder(url) else requestBuilder(url, accountScope.token)
    headers.forEach { (name, value) -> requestBuilder.header(name, value) }
    val request = requestBuilder.method(method, requestBody).build()
    // The response is awaited without blocking a thread and closed by use after its body string is
    // read.
    client.newCall(request).await().use { response ->
        (response.body?.string() ?: "").also { raw ->
            if (!response.isSuccessful) {
                // Metrics are only reported for requests made with the stored account.
                if (
                    accountScope == null ||
                    accountScope.token == store.token &&
                    accountScope.baseUrl == store.baseUrl
                ) {
                    // Measured from startedAt, taken at entry, so the duration includes request
                    // building.
                    enqueueApiMetric(
                        path = path,
                        method = method,
                        statusCode = response.code,
                        durationMillis = startedAt.elapsedMillis(),
                    )
                }
                throw ApiException(
                    response.code,
                    safeHttpErrorMessage(response.code, raw),
                    safeHttpErrorCode(response.code, raw)
                )
            }
            if (
                accountScope == null ||
                accountScope.token == store.token &&
                accountScope.baseUrl == store.baseUrl
            ) {
                enqueueApiMetric(
                    path = path,
                    method = method,
                    statusCode = response.code,
                    durationMillis = startedAt.elapsedMillis(),
                )
            }
            if (Any::class.java == UnitResponse::class.java) return UnitResponse()
            if (raw.isBlank()) throw IOException("服务器返回为空")
            // Decoding to Any gives Gson's generic form: JSON objects become maps, arrays become
            // lists and numbers become Double.
            return gson.fromJson(raw, Any::class.java)
        }
    }
}
