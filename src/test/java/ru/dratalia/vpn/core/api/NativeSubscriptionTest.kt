/*
 * Tests the feed URL gate and the native delivery fetch. isFeedUrl and feedOrigin accept only a
 * bare https URL on a feed host with one plain path segment, and config turns the backend's
 * canonical delivery into locations or fails.
 */
package ru.dratalia.vpn.core.api

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.dratalia.vpn.TestBackend

class NativeSubscriptionTest {
    private val backend = TestBackend()

    @After
    fun close() = backend.close()

    @Test
    fun feedUrlGate() {
        assertTrue(NativeSubscription.isFeedUrl("https://sub.site-three.example/abc_DEF-123"))
        // Each rejected URL breaks one rule: http, a non-feed host, an explicit or empty port,
        // user info, an empty query, a fragment, a 3-character segment, two segments or a percent
        // escape.
        listOf(
            "http://sub.site-two.example/abcdefgh",
            "https://site-one.example/abcdefgh",
            "https://sub.site-two.example:443/abcdefgh",
            "https://u@sub.site-two.example/abcdefgh",
            "https://sub.site-two.example/abcdefgh?",
            "https://sub.site-two.example/abcdefgh#x",
            "https://sub.site-two.example/abc",
            "https://sub.site-two.example/abcd/efgh",
            "https://sub.site-two.example/abcd%41efgh",
            "https://sub.site-two.example:/abcdefgh",
            "not a url",
        ).forEach { assertFalse(it, NativeSubscription.isFeedUrl(it)) }
        assertEquals("https://sub.site-two.example", NativeSubscription.feedOrigin("https://sub.site-two.example/abcdefgh"))
        assertNull(NativeSubscription.feedOrigin("https://sub.site-two.example/abc"))
    }

    @Test
    fun configResolvesTheDeliveryOrFails() {
        val config = runBlocking { NativeSubscription.config("t1") }
        assertEquals(listOf(true, false), config.locations.map { it.isHealthy })
        assertEquals(40, config.locations.first().pingMs)
        // The backend answers a wrong token with 403, which config raises as
        // IllegalStateException.
        assertTrue(runCatching { runBlocking { NativeSubscription.config("wrong") } }.exceptionOrNull() is IllegalStateException)
        // A 200 body without canonical_delivery fails too.
        backend.overrides["/mobile/commercial/native-delivery"] = { TestBackend.json(200, """{"servers":[]}""") }
        assertTrue(runCatching { runBlocking { NativeSubscription.config("t1") } }.isFailure)
    }
}
