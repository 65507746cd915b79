/*
 * Calls NativeDevicesClient.list over HTTPS against the test backend. It checks that the feed's
 * last path segment is posted as short_uuid, and that each failure maps to its own exception: a
 * foreign host, an oversized or cut-off body, and status 429.
 */
package ru.dratalia.vpn.core.api

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.dratalia.vpn.TestBackend

class NativeDevicesClientTest {
    private val backend = TestBackend()
    private val feed = "https://sub.site-two.example/AbCdEfGh12345678"

    @After
    fun close() = backend.close()

    private fun list(url: String = feed) = runBlocking { NativeDevicesClient.list(url, "hw-1") }

    @Test
    fun listEndToEnd() {
        val route = "/__proon/devices/list"
        backend.overrides[route] = { TestBackend.json(200, """{"connected":0,"limit":2,"devices":[]}""") }
        assertEquals(2, list().limit)
        assertEquals("""{"short_uuid":"AbCdEfGh12345678"}""", backend.bodies[route])

        // The same token on another host is refused as NotOffered before any body is read.
        assertThrows(NativeDevicesException.NotOffered::class.java) { list("https://other.example/AbCdEfGh12345678") }
        // A 70,000-byte body is over the size the client accepts.
        backend.overrides[route] = { TestBackend.json(200, " ".repeat(70_000)) }
        assertThrows(NativeDevicesException.Unavailable::class.java) { list() }
        // The connection drops after the headers, while the body is read.
        backend.overrides[route] = { TestBackend.json(200, " ".repeat(4_000)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) }
        assertThrows(NativeDevicesException.Unavailable::class.java) { list() }
        // A bare 429 with no body maps to RateLimited.
        backend.overrides[route] = { MockResponse().setResponseCode(429) }
        assertThrows(NativeDevicesException.RateLimited::class.java) { list() }
    }
}
