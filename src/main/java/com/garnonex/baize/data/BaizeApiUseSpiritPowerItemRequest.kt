/*
 * Performs a JSON HTTP request with the shared client, Gson and store, and returns the parsed
 * reply as T. The reified T lets the function test for UnitResponse and hand Gson the class to
 * parse into. The flow is: build the URL, serialize the body, choose the scoped or default token,
 * add the caller's headers, await the response, then either throw or parse. Latency is queued as a
 * metric on both failed and successful responses, but only for the stored account.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified T> BaizeApi.requestUseSpiritPowerItem(
            path: String,
            accountScope: MembershipRequestScope?,
            body: Any?,
            headers: Map<String, String>,
            method: String,
        ): T {
            // The start time is read from the monotonic clock. The elapsed time includes reading
            // the whole reply body. A call that throws before a response arrives queues no metric.
            val startedAtNanos = System.nanoTime()
            val url = if (path.startsWith("http")) {
                path
            } else {
                val base = accountScope?.baseUrl ?: store.baseUrl
                base.trimEnd('/') + path
            }
            val requestBody = body?.let {
                val json = if (it is JsonElement) it.toString() else gson.toJson(it)
                json.toRequestBody(jsonType)
            }
            val builder = if (accountScope != null) requestBuilder(url, accountScope.token) else requestBuilder(url)
            headers.forEach { (k, v) -> builder.header(k, v) }
            val request = builder.method(method, requestBody).build()
            client.newCall(request).await().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    if (accountScope == null || accountScope.token == store.token && accountScope.baseUrl == store.baseUrl) {
                        enqueueApiMetric(path, method, response.code, elapsedMillis(startedAtNanos))
                    }
                    throw ApiException(
                        response.code,
                        safeHttpErrorMessage(response.code, text),
                        safeHttpErrorCode(response.code, text)
                    )
                }
                if (accountScope == null || accountScope.token == store.token && accountScope.baseUrl == store.baseUrl) {
                    enqueueApiMetric(path, method, response.code, elapsedMillis(startedAtNanos))
                }
                @Suppress("UNCHECKED_CAST")
                if (T::class == UnitResponse::class) {
                    return UnitResponse() as T
                }
                if (text.isBlank()) {
                    throw IOException("服务器返回为空")
                }
                // Only the raw class reaches Gson, so any type arguments of T play no part in
                // parsing.
                return gson.fromJson(text, T::class.java)
            }
        }
