/*
 * The backend for tests: MockWebServer with TLS on 127.0.0.1:443, reached by host name through the
 * hosts file and trust store that surefire's argLine gives. It answers the app's routes by path for
 * one account (code 123456, token t1); [active] switches its plan. Also the looper helper.
 */
package ru.dratalia.vpn

import android.os.Looper
import java.net.InetAddress
import java.time.Duration
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

class TestBackend(var active: Boolean = true) : Dispatcher() {
    val server = MockWebServer().apply {
        val keys = KeyStore.getInstance("PKCS12").apply {
            TestBackend::class.java.getResourceAsStream("/tls.p12").use { load(it, "changeit".toCharArray()) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
        useHttps(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }.socketFactory, false)
        dispatcher = this@TestBackend
        protocols = listOf(Protocol.HTTP_1_1)
        start(InetAddress.getByName("127.0.0.1"), 443)
    }
    /** Answers by path that a test sets; they win over the routes below. */
    val overrides = HashMap<String, () -> MockResponse>()
    val paths = mutableListOf<String>()
    val bodies = HashMap<String, String>()

    private val account get() = """{"user_id":"u1","email":"a@b.ru","plan":${if (active) "\"Год\"" else null},"active":$active}"""

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!.substringBefore('?')
        synchronized(paths) { paths += path }
        val body = request.body.readUtf8().also { bodies[path] = it }
        overrides[path]?.let { return it() }
        val authorized = request.getHeader("Authorization") == "Bearer t1"
        return when (path) {
            "/mobile/client/v1/config" -> json(200, """{"slogan":"Тест"}""")
            "/mobile/client/v1/auth/email/request-code" -> json(200, "{}")
            "/mobile/client/v1/auth/email/confirm-code" ->
                if ("\"code\":\"123456\"" in body) json(200, """{"token":"t1","account":$account}""")
                else json(400, """{"error":"Неверный код"}""")
            "/mobile/client/v1/account" -> if (authorized) json(200, account) else json(401, """{"error":"нет"}""")
            "/mobile/commercial/native-delivery" -> if (authorized && active) json(200, DELIVERY) else json(403, "{}")
            else -> MockResponse().setResponseCode(404)
        }
    }

    fun close() = server.shutdown()

    companion object {
        const val DELIVERY = """{"canonical_delivery":{"servers":[
            {"id":"nl","title":"Нидерланды","city":"Амстердам","flag":"NL","healthy":true,"ping_ms":40,"host":"nl.example","port":443},
            {"id":"de","title":"Германия","healthy":false,"host":"de.example","port":443}]}}"""

        fun json(code: Int, body: String) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

        /** Runs the main looper until [done] holds; network calls land from other threads. */
        fun await(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 15_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
        }
    }
}
