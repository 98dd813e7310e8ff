/*
 * Runs a BaizeBackend server for each test, all sharing one certificate that the JVM trusts. Every
 * line the server logs is collected so tests can search it, and store is a SessionStore that sends
 * the app's requests to this server. register reads its SMS code back out of that log, and
 * bindDevice attaches the seeded device to the account. The top-level awaitValue is the shared
 * polling helper that keeps the main looper running while a test waits.
 */
package com.garnonex.baize.backend

import android.os.Looper
import com.garnonex.baize.data.BaizeApi
import com.garnonex.baize.data.BaizeDevice
import com.garnonex.baize.data.LoginResponse
import com.garnonex.baize.data.SessionStore
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in for Robolectric tests: call start() in @Before (not @BeforeClass: a server
 * made before Robolectric installs its TLS provider breaks the handshake) and stop() in @After.
 * store is the app's SessionStore pointed at the server.
 */
class TestBackend {
    private companion object {
        // One certificate per JVM, trusted through javax.net.ssl.trustStore before the first client is built.
        val certificate by lazy {
            BaizeBackend.newCertificate().also { certificate ->
                val trustStore = File.createTempFile("baize-backend", ".p12").apply { deleteOnExit() }
                BaizeBackend.writeTrustStore(certificate, trustStore)
                BaizeBackend.trustInThisJvm(trustStore)
            }
        }
    }

    /**
     * A CopyOnWriteArrayList, because server threads append to it while tests read it.
     */
    val log = CopyOnWriteArrayList<String>()
    lateinit var backend: BaizeBackend
    lateinit var store: SessionStore

    fun start(): TestBackend {
        // The server must be running before the store can take its baseUrl.
        backend = BaizeBackend(certificate = certificate, log = { log += it }).start()
        store = SessionStore(RuntimeEnvironment.getApplication()).apply { baseUrl = backend.baseUrl }
        return this
    }

    fun stop() = backend.shutdown()

    /** The last SMS code the server logged for phone. */
    fun smsCode(phone: String): String =
        log.last { it.startsWith("SMS to $phone ") }.substringAfter("code ").take(6)

    /** Registers phone with password through the app's api, which keeps the new token. */
    suspend fun register(api: BaizeApi, phone: String = "13800001234", password: String = "secret1"): LoginResponse {
        // The code must be sent first so smsCode can find it in the log.
        api.sendSmsCode(phone, "register")
        return api.register(phone, smsCode(phone), password, password, "")
    }

    /** Binds the stand-in's seeded device with this activation code (devices.json) to the signed-in account. */
    suspend fun bindDevice(api: BaizeApi, code: String = "314159"): BaizeDevice = api.bindDevice(code)
}

/** Waits for read to give a value, running the main looper and then step (Compose's idling, say) between tries. */
fun <T> awaitValue(timeoutMillis: Long = 10_000, step: () -> Unit = {}, read: () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        // idle() runs only the tasks already due; unlike MembershipTest's helper, it does not move
        // the looper's clock forward.
        shadowOf(Looper.getMainLooper()).idle()
        step()
        read()?.let { return it }
        // The default deadline is 10 s of wall-clock time.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}
