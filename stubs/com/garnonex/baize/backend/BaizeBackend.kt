// Stand-in for the Baize app's backend, which can't be had here: a small HTTPS server on localhost
// (okhttp's MockWebServer with a self-signed certificate made at start) that answers the app's
// /api/app/ endpoints from state kept in memory. Start it with main() below (see README.md).
package com.garnonex.baize.backend

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class BaizeBackend(
    private val port: Int = 0,
    val certificate: HeldCertificate = newCertificate(),
    private val log: (String) -> Unit = { println("[backend] $it") },
) {
    companion object {
        const val TRUST_STORE_PASSWORD = "baize-backend"

        /** The state of the last stand-in started in this JVM; the simulated BluFi device reaches the registry here. */
        @Volatile var current: BackendState? = null

        /** A self-signed certificate for localhost and 127.0.0.1. */
        fun newCertificate(): HeldCertificate = HeldCertificate.Builder()
            .commonName("localhost")
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .build()

        /**
         * Writes a PKCS12 trust store holding the JDK's own CAs and certificate. A JVM started with
         * -Djavax.net.ssl.trustStore=file (type PKCS12, password TRUST_STORE_PASSWORD) trusts the server.
         */
        fun writeTrustStore(certificate: HeldCertificate, file: File) {
            val store = KeyStore.getInstance("PKCS12")
            store.load(null, null)
            val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
            if (cacerts.isFile) {
                val jdk = KeyStore.getInstance(KeyStore.getDefaultType())
                cacerts.inputStream().use { jdk.load(it, null) }
                jdk.aliases().toList().forEach { alias -> jdk.getCertificate(alias)?.let { store.setCertificateEntry(alias, it) } }
            }
            store.setCertificateEntry("baize-backend", certificate.certificate)
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { store.store(it, TRUST_STORE_PASSWORD.toCharArray()) }
        }

        /** Makes clients built from now on in this JVM trust the store written by writeTrustStore. */
        fun trustInThisJvm(trustStore: File) {
            System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD)
        }
    }

    val state = BackendState()
    private val server = MockWebServer()

    /** Every route the app calls; feature endpoints are added to this list. */
    private val routes: List<BackendRoute> = accountRoutes(state, log) +
        deviceRoutes(state, log) +
        membershipRoutes(state, log) +
        fortuneRoutes(state, log) +
        identityRoutes(state, log) +
        homeRoutes(state, log) +
        eyeThemeRoutes(state, log) +
        deviceDetailRoutes(state, log) +
        otaRoutes(state, log) +
        provisioningRoutes(state, log) +
        diaryRoutes(state, log)

    /** The address to store as the app's server address (SessionStore's base_url), e.g. https://localhost:8443. */
    val baseUrl: String get() = "https://localhost:${server.port}"

    fun start(): BaizeBackend {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = BackendDispatcher(state, routes, log)
        server.start(InetAddress.getByName("127.0.0.1"), port)
        current = state
        return this
    }

    fun shutdown() = server.shutdown()
}

/**
 * Starts the stand-in and prints its address. Settings (system properties): baize.backend.port
 * (default 8443, 0 = any free port) and baize.backend.truststore (default target/baize-backend-truststore.p12);
 * the certificate is also written beside the trust store as PEM, for curl --cacert.
 */
fun main() {
    val port = System.getProperty("baize.backend.port", "8443").toInt()
    val trustStore = File(System.getProperty("baize.backend.truststore", "target/baize-backend-truststore.p12"))
    val backend = BaizeBackend(port).start()
    BaizeBackend.writeTrustStore(backend.certificate, trustStore)
    val pem = File(trustStore.absoluteFile.parentFile, trustStore.nameWithoutExtension + ".pem")
    pem.writeText(backend.certificate.certificatePem())
    println("Baize backend stand-in listening at ${backend.baseUrl}")
    println("Trust store: ${trustStore.absolutePath} (PKCS12, password ${BaizeBackend.TRUST_STORE_PASSWORD}); certificate: ${pem.absolutePath}")
    val stopped = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { backend.shutdown(); stopped.countDown() })
    stopped.await()
}
