/*
 * Performs a single JSON request and parses the reply into a DailyFortuneResponse. The URL is
 * either the path itself or the path appended to the scope's or store's base URL. A non-null scope
 * supplies the token given to owner.requestBuilder. Once owner.await returns, use closes the
 * response. Both outcomes report the status and elapsed milliseconds through enqueueApiMetric when
 * the request belongs to the store's current account.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody

internal class BaizeApiFortuneRequest(
    private val path: String,
    private val accountScope: MembershipRequestScope?,
    private val owner: BaizeApi,
    private val body: Any?,
    private val headers: Map<*, *>,
    private val method: String,
) {
    suspend operator fun invoke(): DailyFortuneResponse {
        val startedAt = System.nanoTime()
        val url = if (path.startsWith("http")) {
            path
        } else {
            val base = (accountScope?.baseUrl ?: owner.store.baseUrl).trimEnd('/')
            base + path
        }
        // A JsonElement body is sent as its own toString text and any other object goes through
        // owner.gson; a null body sends no request body, as a GET needs.
        val requestBody = body?.let { payload ->
            val json = if (payload is JsonElement) payload.toString() else owner.gson.toJson(payload)
            json.toRequestBody(owner.jsonType)
        }
        val requestBuilder = if (accountScope != null) {
            owner.requestBuilder(url, accountScope.token)
        } else {
            owner.requestBuilder(url)
        }
        headers.forEach { (name, value) ->
            requestBuilder.header(name as String, value as String)
        }
        requestBuilder.method(method, requestBody)
        val request = requestBuilder.build()
        owner.await(owner.client.newCall(request)).use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val canEmitCurrentAccountMetric = accountScope == null ||
                    (accountScope.token == owner.store.token && accountScope.baseUrl == owner.store.baseUrl)
                if (canEmitCurrentAccountMetric) {
                    // The metric is enqueued before the throw so failed calls are timed as well.
                    owner.enqueueApiMetric(path, method, response.code, owner.elapsedMillis(startedAt))
                }
                throw ApiException(
                    response.code,
                    safeHttpErrorMessage(response.code, text),
                    safeHttpErrorCode(response.code, text),
                )
            }
            val canEmitCurrentAccountMetric = accountScope == null ||
                (accountScope.token == owner.store.token && accountScope.baseUrl == owner.store.baseUrl)
            if (canEmitCurrentAccountMetric) {
                owner.enqueueApiMetric(path, method, response.code, owner.elapsedMillis(startedAt))
            }
            @Suppress("UNCHECKED_CAST")
            return if (DailyFortuneResponse::class.java == UnitResponse::class.java) {
                (UnitResponse()) as DailyFortuneResponse
            } else {
                if (text.isBlank()) throw IOException("服务器返回为空")
                owner.gson.fromJson(text, DailyFortuneResponse::class.java)
            }
        }
    }
}
