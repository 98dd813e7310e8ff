/*
 * Sends one HTTP call to the backend and turns the reply into a T. It builds the URL and request,
 * awaits the call, and records a timing metric for calls made as the stored account. A failed
 * status becomes an ApiException, and a successful body is parsed with Gson.
 */
package com.garnonex.baize.data

import com.google.gson.JsonElement
import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend inline fun <reified T> BaizeApi.memoriesRequest(
  path: String,
  body: Any? = null,
  method: String = "GET",
  accountScope: MembershipRequestScope? = null,
  headers: Map<String, String> = emptyMap(),
): T {
  val startedAt = System.nanoTime()
  // A path beginning with "http" is used as given. Otherwise it is joined to the scope's or
  // store's base with trailing slashes removed, so base "api/" and path "/list" give "api/list".
  val url = if (path.startsWith("http")) path else (accountScope?.baseUrl ?: store.baseUrl).trimEnd('/') + path
  val request =
      (if (accountScope != null) requestBuilder(url, accountScope.token) else requestBuilder(url))
          .apply { headers.forEach { (name, value) -> header(name, value) } }
          .method(method, body?.let { (if (it is JsonElement) it.toString() else gson.toJson(it)).toRequestBody(jsonType) })
          .build()
  client.newCall(request).await().use { response ->
    val text = response.body?.string().orEmpty()
    if (!response.isSuccessful) {
      if (accountScope == null || (accountScope.token == store.token && accountScope.baseUrl == store.baseUrl)) {
        enqueueApiMetric(path, method, response.code, elapsedMillis(startedAt))
      }
      throw ApiException(response.code, safeHttpErrorMessage(response.code, text), safeHttpErrorCode(response.code, text))
    }
    if (accountScope == null || (accountScope.token == store.token && accountScope.baseUrl == store.baseUrl)) {
      enqueueApiMetric(path, method, response.code, elapsedMillis(startedAt))
    }
    return when {
      // UnitResponse skips parsing, so a blank body succeeds only for that type.
      T::class.java == UnitResponse::class.java -> UnitResponse() as T
      text.isBlank() -> throw IOException("\u670d\u52a1\u5668\u8fd4\u56de\u4e3a\u7a7a")
      else -> gson.fromJson(text, T::class.java)
    }
  }
}
