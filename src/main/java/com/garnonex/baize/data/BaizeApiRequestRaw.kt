/*
 * Fetches an endpoint's body as plain text for the given account scope, throwing ApiException with
 * only the status code on failure and recording no metric.
 */
package com.garnonex.baize.data

suspend fun BaizeApi.requestRaw(scope: MembershipRequestScope, path: String): String {
    val url = scope.baseUrl.trimEnd('/') + path
    val req = requestBuilder(url, scope.token).get().build()
    val text = client.newCall(req).await().use { resp ->
        val t = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) throw ApiException(resp.code, "")
        t
    }
    return text
}
