// Stand-in for the Baize app's backend, which can't be had here: routes each request of the stand-in
// server to its handler and answers errors as the app decodes them ({"error": "...", "code": "..."}).
package com.garnonex.baize.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/** Every key is sent, null or not: the app's Gson skips constructors, so a missing key is not a default. */
val backendGson = GsonBuilder().serializeNulls().create()

/** A 4xx answer with the Chinese message the app shows and a snake_case code it may branch on. */
class BackendError(val status: Int, override val message: String, val code: String) : RuntimeException(message)

/** One request as a handler sees it; session is set on routes that need a signed-in account. */
class BackendCall(
    val request: RecordedRequest,
    val pathParams: List<String>,
    val query: Map<String, String>,
    val body: JsonObject,
    val session: Session?,
) {
    val account: Account get() = session!!.account

    fun string(name: String): String? = body.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    fun requireString(name: String): String = string(name) ?: throw BackendError(400, "请求缺少参数 $name", "invalid_request")
}

/** path uses {name} for a path segment, e.g. /api/app/devices/{id}/events. */
class BackendRoute(
    val method: String,
    path: String,
    val signedIn: Boolean,
    val handle: (BackendCall) -> MockResponse,
) {
    val pattern = Regex(path.replace(Regex("\\{[a-z_]+\\}"), "([^/]+)"))
}

fun jsonResponse(value: Any?, status: Int = 200): MockResponse = MockResponse()
    .setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(backendGson.toJson(value))

class BackendDispatcher(
    private val state: BackendState,
    private val routes: List<BackendRoute>,
    private val log: (String) -> Unit,
) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: request.path.orEmpty().substringBefore('?')
        val response = try {
            val matching = routes.filter { it.pattern.matches(path) }
            if (matching.isEmpty()) throw BackendError(404, "请求的接口不存在", "not_found")
            val route = matching.firstOrNull { it.method == request.method }
                ?: throw BackendError(405, "不支持该请求方法", "method_not_allowed")
            val params = route.pattern.matchEntire(path)!!.groupValues.drop(1)
                .map { URLDecoder.decode(it, StandardCharsets.UTF_8) }
            val query = request.requestUrl?.let { url -> url.queryParameterNames.associateWith { url.queryParameter(it).orEmpty() } }.orEmpty()
            val body = parseBody(request.body.readUtf8())
            synchronized(state) {
                val session = if (route.signedIn) signedInSession(request) else optionalSession(request)
                route.handle(BackendCall(request, params, query, body, session))
            }
        } catch (error: BackendError) {
            jsonResponse(mapOf("error" to error.message, "code" to error.code), error.status)
        } catch (error: Exception) {
            log("${request.method} $path failed: $error")
            jsonResponse(mapOf("error" to "服务暂时不可用，请稍后重试。", "code" to "internal_error"), 500)
        }
        log("${request.method} $path -> ${response.status.substringAfter(' ').substringBefore(' ')}")
        return response
    }

    private fun parseBody(text: String): JsonObject {
        if (text.isBlank()) return JsonObject()
        val element = runCatching { JsonParser.parseString(text) }.getOrNull()
        if (element == null || !element.isJsonObject) throw BackendError(400, "请求格式不正确", "invalid_request")
        return element.asJsonObject
    }

    private fun bearerToken(request: RecordedRequest): String? =
        request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()?.takeIf(String::isNotEmpty)

    private fun signedInSession(request: RecordedRequest): Session {
        val token = bearerToken(request) ?: throw BackendError(401, "请先登录", "auth_required")
        return state.session(token) ?: throw BackendError(401, "登录已失效，请重新登录", "session_expired")
    }

    private fun optionalSession(request: RecordedRequest): Session? = bearerToken(request)?.let(state::session)
}
