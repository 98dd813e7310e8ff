/*
 * Performs a request against the Baize API and turns the reply into a UnitResponse. The steps run
 * in order: build the URL, encode any body to JSON, apply extra headers, then await the call.
 * Failed statuses throw ApiException, and a metric is queued only when the call runs as the stored
 * account.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody

private suspend fun BaizeApi.deleteMemoryRequest2(

    path: String,

    accountScope: MembershipRequestScope?,

    body: Any?,

    headers: Map<String, String>,

    method: String

): UnitResponse {

    val startedAtNanos = System.nanoTime()

    val url = if (path.startsWith("http")) path else "${(accountScope?.baseUrl ?: store.baseUrl).trimEnd('/')}$path"

    val requestBody = body?.let {

        // JsonElement 用它自己的 toString() 序列化，其他对象交给 Gson

        val text = if (it is JsonElement) it.toString() else gson.toJson(it)

        text.toRequestBody(jsonType)

    }

    val builder = accountScope?.let { requestBuilder(url, it.token) } ?: requestBuilder(url)

    // header() replaces any value with the same name, so these override headers that
    // requestBuilder already set.
    headers.forEach { (key, value) -> builder.header(key, value) }

    builder.method(method, requestBody)

    // use closes the response. The body is read in full before the status check so that error text
    // is still available for the exception.
    client.newCall(builder.build()).await().use { response ->

        val text = response.body?.string().orEmpty()

        if (!response.isSuccessful) {

            if (accountScope == null || (accountScope.token == store.token && accountScope.baseUrl == store.baseUrl)) {

                enqueueApiMetric(path, method, response.code, elapsedMillis(startedAtNanos))

            }

            throw ApiException(response.code, safeHttpErrorMessage(response.code, text), safeHttpErrorCode(response.code, text))

        }

        if (accountScope == null || (accountScope.token == store.token && accountScope.baseUrl == store.baseUrl)) {

            enqueueApiMetric(path, method, response.code, elapsedMillis(startedAtNanos))

        }

        // This comparison holds for UnitResponse, so an empty UnitResponse is returned without
        // parsing the body.
        if (UnitResponse::class == UnitResponse::class) {

            return UnitResponse()

        }

        if (text.isBlank()) {

            throw IOException("服务器返回为空")

        }

        return gson.fromJson(text, UnitResponse::class.java)

    }

}
