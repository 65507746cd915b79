/*
 * Checks NativeDevicesPolicy without a network: taking the short UUID from a feed URL, building
 * device requests only from well-formed arguments, and decoding a reply with the status judged
 * before the body. Refusals are NativeDevicesException subclasses, most often Unavailable, which
 * the helper below asserts.
 */
package ru.dratalia.vpn.core.api

import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class NativeDevicesPolicyTest {
    private val uuid = "AbCdEfGh12345678"
    private val ref = "0123456789abcdef01234567"
    private val base = "https://sub.site-two.example"

    private fun unavailable(block: () -> Unit) {
        assertThrows(NativeDevicesException.Unavailable::class.java) { block() }
    }

    @Test
    fun shortUuidComesOnlyFromATokenFeed() {
        // The base host with one 16-character segment yields the UUID; another host, an
        // 8-character segment or a second segment gives null.
        assertEquals(uuid, NativeDevicesPolicy.shortUuid("$base/$uuid"))
        assertNull(NativeDevicesPolicy.shortUuid("https://other.example/$uuid"))
        assertNull(NativeDevicesPolicy.shortUuid("$base/abcdefgh"))
        assertNull(NativeDevicesPolicy.shortUuid("$base/$uuid/x"))
    }

    @Test
    fun requestIsBuiltOnlyFromValidArguments() {
        // Each refusal breaks one argument: a ref with list, no ref with unbind or delete, a short
        // UUID, an uppercase ref, a space in the hwid, base left at its default, and a base that
        // is not a feed origin.
        unavailable { NativeDevicesPolicy.request("list", uuid, ref, "hw", base) }
        unavailable { NativeDevicesPolicy.request("unbind", uuid, null, "hw", base) }
        unavailable { NativeDevicesPolicy.request("delete", uuid, null, "hw", base) }
        unavailable { NativeDevicesPolicy.request("list", "short", null, "hw", base) }
        unavailable { NativeDevicesPolicy.request("unbind", uuid, ref.uppercase(), "hw", base) }
        unavailable { NativeDevicesPolicy.request("list", uuid, null, "h w", base) }
        unavailable { NativeDevicesPolicy.request("list", uuid, null, "hw") }
        unavailable { NativeDevicesPolicy.request("list", uuid, null, "hw", "https://evil.example") }

        val unbind = NativeDevicesPolicy.request("unbind", uuid, ref, "hw-1", base)
        assertEquals("$base/__proon/devices/unbind", unbind.url.toString())
        assertEquals(NativeDevicesPolicy.ORIGIN, unbind.header("Origin"))
        assertEquals("hw-1", unbind.header("X-HWID"))
        // The body puts ref before short_uuid, and the exact-string check depends on that key
        // order.
        assertEquals("""{"ref":"$ref","short_uuid":"$uuid"}""", Buffer().also { unbind.body!!.writeTo(it) }.readUtf8())
        val list = NativeDevicesPolicy.request("list", uuid, hwid = "hw-1", base = base)
        assertEquals("""{"short_uuid":"$uuid"}""", Buffer().also { list.body!!.writeTo(it) }.readUtf8())
    }

    @Test
    fun decodeChecksTheStatusFirst() {
        // Mapped statuses win over the body: 409, 429, 403 and 404 each throw their own exception
        // even with a null or oversized body.
        assertThrows(NativeDevicesException.DeviceGone::class.java) { NativeDevicesPolicy.decode(409, null) }
        assertThrows(NativeDevicesException.RateLimited::class.java) { NativeDevicesPolicy.decode(429, "x".repeat(70_000)) }
        assertThrows(NativeDevicesException.UnbindDisabled::class.java) { NativeDevicesPolicy.decode(403, null) }
        assertThrows(NativeDevicesException.NotOffered::class.java) { NativeDevicesPolicy.decode(404, null) }
        unavailable { NativeDevicesPolicy.decode(500, "{}") }
    }

    @Test
    fun decodeRefusesMissingOversizedUnparsableAndInconsistentBodies() {
        unavailable { NativeDevicesPolicy.decode(200, null) }
        // A valid body padded past 65,536 bytes is refused on size alone.
        unavailable { NativeDevicesPolicy.decode(200, """{"connected":0,"devices":[]}""" + " ".repeat(65_536)) }
        unavailable { NativeDevicesPolicy.decode(200, "not json") }
        // Counts and devices must agree: a negative count, a count over the limit, an uppercase
        // ref and the same ref twice, both current, are all refused.
        unavailable { NativeDevicesPolicy.decode(200, """{"connected":-1}""") }
        unavailable { NativeDevicesPolicy.decode(200, """{"connected":1,"limit":0}""") }
        unavailable { NativeDevicesPolicy.decode(200, """{"connected":1,"devices":[{"ref":"${ref.uppercase()}"}]}""") }
        unavailable {
            NativeDevicesPolicy.decode(200, """{"connected":2,"devices":[{"ref":"$ref","current":true},{"ref":"$ref","current":true}]}""")
        }
        // Unknown keys are ignored, and a missing limit decodes as null.
        val list = NativeDevicesPolicy.decode(200, """{"connected":1,"devices":[{"ref":"$ref","current":true}],"extra":1}""")
        assertNull(list.limit)
        assertEquals(ref, list.devices.single().ref)
    }
}
