/*
 * Sends one JSON request with the caller's HTTP method and returns the reply as gson decodes it
 * into Any, such as maps, lists, strings or numbers. A path starting with http is the full URL;
 * otherwise it is joined to the scope's or the store's base URL. Unsuccessful statuses throw
 * ApiException, and a blank successful body throws IOException.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun BaizeApi.putRequest(
    path: String,
    accountScope: MembershipRequestScope?,
    body: Any?,
    headers: Map<String, String>,
    method: String
): Any? {
    val startedAt = System.nanoTime()
    val url = if (path.startsWith("http")) path else {
        val base = accountScope?.baseUrl ?: store.baseUrl
        base.trimEnd('/') + path
    }
    val reqBody = body?.let {
        // A JsonElement is sent as its own text and other objects are serialized by gson; a null
        // body sends no request body.
        val json = if (it is JsonElement) it.toString() else gson.toJson(it)
        json.toRequestBody(jsonType)
    }
    val builder = if (accountScope != null) {
        requestBuilder(url, accountScope.token)
    } else {
        requestBuilder(url)
    }
    // header replaces any value of the same name, so caller headers override those set by
    // requestBuilder.
    headers.forEach { (key, value) -> 
        builder.header(key, value) 
    }
    
    val request = builder.method(method, reqBody).build()
    // The body is read once into text before the status check, so error parsing and decoding share
    // it; use then closes the response.
    return await(client.newCall(request)).use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            if (accountScope == null || (accountScope.token == store.token && accountScope.baseUrl == store.baseUrl)) {
                enqueueApiMetric(path, method, response.code, elapsedMillis(startedAt))
            }
            throw ApiException(
                response.code,
                safeHttpErrorMessage(response.code, text),
                safeHttpErrorCode(response.code, text)
            )
        }
        if (accountScope == null || (accountScope.token == store.token && accountScope.baseUrl == store.baseUrl)) {
            enqueueApiMetric(path, method, response.code, elapsedMillis(startedAt))
        }
        if (Any::class.java == UnitResponse::class.java) {
            @Suppress("UNCHECKED_CAST")
            return UnitResponse() as Any?
        }
        if (text.isBlank()) throw IOException("\u670d\u52a1\u5668\u8fd4\u56de\u4e3a\u7a7a")
        gson.fromJson(text, Any::class.java)
    }
}
