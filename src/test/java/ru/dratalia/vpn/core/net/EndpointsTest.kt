/*
 * Tests Endpoints, a shared host registry. It covers web host order by list freshness and by good
 * or bad marks, URL rewriting, seq never going back, TXT from a DoH answer, and a ServiceNetwork
 * client that moves a failed request to the next host. Each test gets a new instance, so init
 * resets the registry every time.
 */
package ru.dratalia.vpn.core.net

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dratalia.vpn.TestBackend

class EndpointsTest {
    private val backend = TestBackend()
    private val client = ServiceNetwork.bypassTunnelForService(OkHttpClient.Builder())
        .followRedirects(false).callTimeout(20, TimeUnit.SECONDS).build()

    init {
        Endpoints.resetForTest()
    }

    @After
    fun close() = backend.close()

    @Test
    fun hostOrder() {
        assertEquals(Endpoints.BAKED_WEB, Endpoints.hosts(Endpoints.Family.WEB))
        assertTrue(Endpoints.accept(TestLists.list(TestLists.payload(web = "\"w.example\",\"site-two.example\""))))
        // At 1,000,000,000,000 ms the list, with exp 1,700,000,000 s, is fresh, so its hosts lead
        // and the baked host it lacks follows. At 1,800,000,000,000 ms it has expired, and the
        // baked hosts go first.
        Endpoints.now = { 1_000_000_000_000 }
        assertEquals(listOf("w.example", "site-two.example", "site-one.example"), Endpoints.hosts(Endpoints.Family.WEB))
        Endpoints.now = { 1_800_000_000_000 }
        assertEquals(listOf("site-one.example", "site-two.example", "w.example"), Endpoints.hosts(Endpoints.Family.WEB))

        Endpoints.markGood(Endpoints.Family.WEB, "w.example")
        Endpoints.markBad("site-one.example")
        // From the expired order, the good mark lifts the list's host to the front, and the bad
        // mark drops the first baked host to the end.
        assertEquals(listOf("w.example", "site-two.example", "site-one.example"), Endpoints.ordered(Endpoints.Family.WEB))
        // A URL on a known host moves to the first ordered host with path and query kept; any
        // other input comes back unchanged.
        assertEquals("https://w.example/p?q=1", Endpoints.rewrite("https://site-two.example/p?q=1"))
        assertEquals("https://x.example/p", Endpoints.rewrite("https://x.example/p"))
        assertEquals("::", Endpoints.rewrite("::"))
    }

    @Test
    fun acceptKeepsSeqFromGoingBack() {
        val current = TestLists.list(TestLists.payload(seq = 5))
        assertTrue(Endpoints.accept(current))
        assertFalse(Endpoints.accept(TestLists.list(TestLists.payload(seq = 4))))
        // An equal seq is accepted, yet the stored list stays the first one.
        assertTrue(Endpoints.accept(TestLists.list(TestLists.payload(seq = 5, web = "\"other.example\""))))
        assertSame(current, Endpoints.list)
    }

    @Test
    fun dohTxtJoinsQuotedParts() {
        // The type 5 CNAME record is skipped; the TXT record's quoted strings are unquoted and
        // joined without a space.
        val body = """{"Answer":[{"type":5,"data":"vpe1:cname"},{"type":16,"data":"\"vpe1:ab\" \"cd\""}]}"""
        assertEquals("vpe1:abcd", Endpoints.dohTxt(body.toByteArray()))
        assertNull(Endpoints.dohTxt("""{"Status":3}""".toByteArray()))
    }

    private fun call(request: Request) = client.newCall(request).execute().use { it.code to it.body!!.string() }

    private fun answerBy(vararg byHost: Pair<String, MockResponse>) {
        backend.overrides["/p"] = { MockResponse().setResponseCode(500) }
        backend.server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest): MockResponse {
                val host = request.getHeader("Host")!!
                synchronized(backend.paths) { backend.paths += host }
                return byHost.toMap()[host] ?: MockResponse().setResponseCode(404)
            }
        }
    }

    @Test
    fun interceptorHopsOnlyWhereItMay() {
        // The list's own host never reaches the server, as paths shows, and the 451 from the first
        // baked host moves the GET on to the second.
        Endpoints.accept(TestLists.list(TestLists.payload(web = "\"nowhere.example\"")))
        Endpoints.now = { 1_000_000_000_000 }
        val ok = MockResponse().setBody("ok")
        answerBy("site-one.example" to MockResponse().setResponseCode(451), "site-two.example" to ok)
        val get = Request.Builder().url("https://nowhere.example/p").build()
        assertEquals(200 to "ok", call(get))
        assertEquals(listOf("site-one.example", "site-two.example"), backend.paths)

        Endpoints.resetForTest()
        answerBy("site-one.example" to MockResponse().setResponseCode(302).setHeader("Location", "https://blocked.example/"),
            "site-two.example" to MockResponse().setResponseCode(451))
        val baked = get.newBuilder().url("https://site-one.example/p").build()
        // The 302 is not followed to its Location; the request moves on, and the second host's 451
        // is what the caller gets.
        assertEquals(451, call(baked).first)

        Endpoints.resetForTest()
        backend.paths.clear()
        answerBy("site-one.example" to MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST), "site-two.example" to ok)
        val post = Request.Builder().url("https://site-one.example/p").post("{}".toRequestBody()).build()
        // A POST whose connection drops is not retried: it fails and the second host never sees
        // it, while the GET after it still hops.
        assertTrue(runCatching { call(post) }.isFailure)
        assertFalse("site-two.example" in backend.paths)
        assertEquals(200 to "ok", call(baked))
    }
}
