/*
 * Sends one JSON HTTP request and turns the reply into the reified type T. It builds the URL,
 * serializes the body, and adds the token and the caller's headers. It then awaits the call and
 * reads the whole reply as text. The elapsed time is queued as a metric when the request used the
 * stored account. Finally the reply is raised as ApiException or parsed, and the store is read
 * both before sending and after the reply.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified T> BaizeApi.requestDeviceConnection(
    path: String,
    accountScope: MembershipRequestScope?,
    body: Any?,
    headers: Map<String, String>,
    method: String
): T {
    val startedAt = System.nanoTime()
    val originalPath = path
    val activeScope = accountScope
    // A path starting with "http" is used as the full URL. Otherwise no slash is inserted, so the
    // path must begin with "/". For example, base "api//" plus "/orders" gives "api/orders".
    val url = if (originalPath.startsWith("http")) {
        originalPath
    } else {
        val baseUrl = activeScope?.baseUrl ?: store.baseUrl
        baseUrl.trimEnd('/') + originalPath
    }
    // A null body sends no request body. A JsonElement is written as it stands, and any other
    // value is serialized with gson.
    val requestBody = body?.let {
        val json = when (it) {
            is JsonElement -> it.toString()
            else -> gson.toJson(it)
        }
        json.toRequestBody(jsonType)
    }
    val builder = if (activeScope != null) {
        requestBuilder(url, activeScope.token)
    } else {
        requestBuilder(url)
    }
    val mutableHeaders = headers
    val iterator = mutableHeaders.entries.iterator()
    while (iterator.hasNext()) {
        val (key, value) = iterator.next()
        // header() replaces any value already set under the same name, so a caller header
        // overrides one of that name set by requestBuilder.
        builder.header(key, value)
    }
    val requestMethod = method
    // OkHttp rejects a body on GET or HEAD and a missing body on methods such as POST, so method
    // and body must agree.
    val request = builder.method(requestMethod, requestBody).build()
    val activeClient = client
    val call = activeClient.newCall(request)
    val response = await(call)
    response.use { completedResponse ->
        val responseBody = completedResponse.body
        val responseText = responseBody?.string().orEmpty()
        val isSuccessful = completedResponse.isSuccessful
        // Metrics are only recorded for requests made with the currently stored account
        val isCurrentAccount = activeScope == null ||
            activeScope.token == store.token && activeScope.baseUrl == store.baseUrl
        // A failed call still queues its metric before throwing. The ApiException's message and
        // code come from the status and body text.
        if (!isSuccessful) {
            if (isCurrentAccount) {
                enqueueApiMetric(originalPath, requestMethod, completedResponse.code, elapsedMillis(startedAt))
            }
            throw ApiException(
                completedResponse.code,
                safeHttpErrorMessage(completedResponse.code, responseText),
                safeHttpErrorCode(completedResponse.code, responseText)
            )
        }
        if (isCurrentAccount) {
            enqueueApiMetric(originalPath, requestMethod, completedResponse.code, elapsedMillis(startedAt))
        }
        // Only UnitResponse skips parsing, so an empty success body is accepted just for it. gson
        // gets T's raw class, without type arguments.
        return if (T::class == UnitResponse::class) {
            UnitResponse() as T
        } else if (responseText.isBlank()) {
            throw IOException("服务器返回为空")
        } else {
            gson.fromJson(responseText, T::class.java)
        }
    }
}
