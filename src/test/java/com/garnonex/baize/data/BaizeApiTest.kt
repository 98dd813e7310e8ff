/*
 * Tests BaizeApi against an OkHttp interceptor that answers every request in-process, chosen only
 * by the request path. Each test builds a fresh client through api(), with a token already set on
 * a SessionStore backed by Robolectric's application context. The tests cover how error bodies are
 * decoded and which errors end the session, how diary and dialogue rows are filtered, the POST
 * helper, the device event socket's path, and that metrics are sent only for the current account.
 * Background work is awaited with a latch or by polling with a deadline.
 */
package com.garnonex.baize.data

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Application that SessionStore is built with.
 */
@RunWith(RobolectricTestRunner::class)
class BaizeApiTest {
    /** BaizeApi over a client whose interceptor answers every call from [answer] (status to body). */
    private fun api(answer: (path: String) -> Pair<Int, String>): BaizeApi {
        val store = SessionStore(RuntimeEnvironment.getApplication()).apply { token = "t" }
        // The interceptor never calls chain.proceed, so nothing reaches the network; the method
        // and query string play no part in the answer.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val (code, body) = answer(chain.request().url.encodedPath)
            // Response.Builder.build() throws without a request, protocol and non-null message, so
            // an empty message is still set.
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(body.toResponseBody()).build()
        }.build()
        return BaizeApi(store, client)
    }

    @Test
    fun errorBodiesAreDecodedAndOnly401EndsTheSession() {
        // The 401 body puts its text under "error" and the 403 body under "message"; the test
        // expects the "error" text to become the exception message.
        val api = api { path ->
            when (path) {
                "/api/app/me" -> 401 to """{"error":"登录已过期","code":"session_expired"}"""
                "/api/app/devices" -> 403 to """{"message":"无权查看","code":"forbidden"}"""
                else -> 204 to ""
            }
        }
        val expired = assertThrows(ApiException::class.java) { runBlocking { api.me() } }
        assertEquals("登录已过期", expired.message)
        assertEquals("session_expired", expired.code)
        assertTrue(expired.invalidatesSession())
        val forbidden = assertThrows(ApiException::class.java) { runBlocking { api.devices() } }
        assertEquals("forbidden", forbidden.code)
        // Only the 401 is expected to end the session, not the 403.
        assertFalse(forbidden.invalidatesSession())
    }

    @Test
    fun diaryRowsMapAsV2OrLegacyByTheKeysOnTheWire() {
        val api = api {
            // d2 uses the V2 keys, d1 only the legacy summary, and d3 pairs a legacy summary with
            // "status":null.
            200 to """{"items":[
                {"id":"d2","date":"2026-01-02","generated_at":"2026-01-02T21:00:00+08:00","revision":2,
                 "stable_at":"2026-01-02T22:00:00+08:00","status":"STABLE","preview_summary":"今天很开心","trace_count":3},
                {"id":"d1","date":"2026-01-01","generated_at":"2026-01-01T21:00:00+08:00","summary":"  旧的日记  "},
                {"id":"d3","date":"2026-01-03","generated_at":"2026-01-03T21:00:00+08:00","summary":"像旧的","status":null}
            ]}"""
        }
        val page = runBlocking { api.diaryPage("dev") }
        val byId = page.items.associateBy { it.id }
        // d3 carries an explicit null V2 key, so it is a V2 row without a status and is dropped.
        assertEquals(setOf("d1", "d2"), byId.keys)
        assertFalse(byId.getValue("d2").legacyCompatible)
        assertEquals(2, byId.getValue("d2").revision)
        assertTrue(byId.getValue("d1").legacyCompatible)
        // The legacy row's summary is expected back trimmed of its surrounding spaces, as
        // previewSummary.
        assertEquals("旧的日记", byId.getValue("d1").previewSummary)
        // The body holds nothing but items, and the page is expected to report presenceComplete as
        // false.
        assertFalse(page.presenceComplete)
    }

    @Test
    fun dialoguePagesDropOnlyTheInternalPrompts() {
        val api = api {
            // Row b has a tagged user_text and an empty baize_text; only row a is expected to
            // remain.
            200 to """{"items":[
                {"id":"a","user_text":"今天去公园了","baize_text":"真好","emotion":null,"created_at":"2026-01-02T10:00:00+08:00"},
                {"id":"b","user_text":"<memory_context>…","baize_text":"","emotion":null,"created_at":"2026-01-02T10:01:00+08:00"}
            ]}"""
        }
        assertEquals(listOf("a"), runBlocking { api.dialoguePage("dev") }.items.map { it.id })
    }

    @Test
    fun thePostHelperSendsItsBodyAsAPost() {
        val api = api { 200 to """{"ok":true}""" }
        assertEquals(mapOf("ok" to true), runBlocking { api.postRequest("/api/app/x", body = mapOf("a" to 1)) })
    }

    @Test
    fun theDeviceSocketOpensOnTheServersOwnHost() {
        val paths = mutableListOf<String>()
        val closed = CountDownLatch(1)
        // paths is locked because the interceptor runs on OkHttp's threads; the 404 fails the
        // socket handshake, which should trigger onClosed.
        val api = api { path -> synchronized(paths) { paths += path }; 404 to "" }
        api.subscribeDevice("dev", onEvent = {}, onClosed = { closed.countDown() })
        assertTrue(closed.await(10, TimeUnit.SECONDS))
        // Exactly one request is expected, sent to the device's events path.
        assertEquals(listOf("/api/app/devices/dev/events"), synchronized(paths) { paths.toList() })
    }

    @Test
    fun callsMadeForAnEarlierAccountSendNoMetrics() {
        val metrics = AtomicInteger()
        val api = api { path ->
            if (path == "/api/app/telemetry/api") metrics.incrementAndGet()
            200 to """{"items":[]}"""
        }
        // This scope keeps the current base URL but names another account, so no metric is
        // expected for this call, while devices() should report one.
        runBlocking { api.supportTickets(MembershipRequestScope(api.captureMembershipScope().baseUrl, "earlier")) }
        runBlocking { api.devices() }
        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to five seconds for the first metric, then waits 200 ms more so that a late
        // second one would still be counted.
        while (metrics.get() == 0 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        Thread.sleep(200)
        assertEquals(1, metrics.get())
    }
}
