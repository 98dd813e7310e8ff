/*
 * Runs one HTTP call on Dispatchers.IO and decodes the reply as a BillingSyncResult. Request
 * building resolves the URL against the scope or store base, serializes the body and attaches
 * headers. The reply is then timed and checked for success, and is either raised as ApiException
 * or parsed by Gson.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun membershipSyncRequest(
    path: String,
    accountScope: MembershipRequestScope?,
    api: BaizeApi,
    body: Any?,
    headers: Map<String, String>,
    method: String,
): BillingSyncResult {
    return withContext(Dispatchers.IO) {
        // The timer starts before the URL and body are built, so the recorded milliseconds include
        // serialization as well as network time.
        val startedAt = System.nanoTime()
        val url = if (path.startsWith("http")) {
            path
        } else {
            (accountScope?.baseUrl ?: api.store.baseUrl).trimEnd('/') + path
        }
        val payload = body?.let {
            val json = if (it is JsonElement) it.toString() else api.gson.toJson(it)
            json.toRequestBody(api.jsonType)
        }
        // With a scope, its token is passed to requestBuilder even when it differs from the
        // store's current token.
        val builder = if (accountScope != null) {
            api.requestBuilder(url, accountScope.token)
        } else {
            api.requestBuilder(url)
        }
        headers.forEach { (key, value) -> builder.header(key, value) }
        val request = builder.method(method, payload).build()
        api.await(api.client.newCall(request)).use { response ->
            val responseText = response.body?.string().orEmpty()
            // Metrics are only recorded for requests made with the active account.
            if (!response.isSuccessful) {
                if (accountScope == null ||
                    (accountScope.token == api.store.token && accountScope.baseUrl == api.store.baseUrl)
                ) {
                    api.enqueueApiMetric(path, method, response.code, api.elapsedMillis(startedAt))
                }
                // The metric is queued before throwing, so failed calls are measured too. The
                // exception carries the status code plus a message and code derived from the reply
                // text.
                throw ApiException(
                    response.code,
                    safeHttpErrorMessage(response.code, responseText),
                    safeHttpErrorCode(response.code, responseText),
                )
            }
            if (accountScope == null ||
                (accountScope.token == api.store.token && accountScope.baseUrl == api.store.baseUrl)
            ) {
                api.enqueueApiMetric(path, method, response.code, api.elapsedMillis(startedAt))
            }
            if (BillingSyncResult::class == UnitResponse::class) {
                @Suppress("UNCHECKED_CAST")
                return@withContext UnitResponse() as BillingSyncResult
            }
            // A blank reply on a successful status raises IOException rather than letting Gson
            // return null.
            if (responseText.isBlank()) throw IOException("服务器返回为空")
            api.gson.fromJson(responseText, BillingSyncResult::class.java)
        }
    }
}
