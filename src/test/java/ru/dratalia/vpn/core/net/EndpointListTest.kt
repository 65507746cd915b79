/*
 * Tests signed host lists. TestLists signs payloads with a fresh 256-bit EC key. It wraps the
 * base64 payload and signature either as a JSON envelope for EndpointList.parseEnvelope or as a
 * colon-separated TXT record for parseTxt, and both check the signature against a key list. The
 * IllegalArgumentException message names what failed.
 */
package ru.dratalia.vpn.core.net

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Signs host lists with an EC key made here; also used by EndpointsTest. */
object TestLists {
    /**
     * There is one key pair per test run; otherKeys holds an unrelated public key that must fail
     * verification.
     */
    private val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.genKeyPair()
    val keys = listOf(pair.public)
    val otherKeys = listOf(KeyPairGenerator.getInstance("EC").apply { initialize(256) }.genKeyPair().public)

    /**
     * The defaults form a valid payload with seq 5 and exp in epoch seconds; extra is spliced in
     * before the closing brace.
     */
    fun payload(seq: Long = 5, web: String = "\"w.example\"", extra: String = "") =
        """{"v":1,"seq":$seq,"iat":1,"exp":1700000000,"web":[$web],"sub":["s.example"]$extra}"""

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    fun sign(payload: String): Pair<String, String> {
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(payload.toByteArray()); sign() }
        return b64(payload.toByteArray()) to b64(sig)
    }

    fun envelope(payload: String) = sign(payload).let { (p, s) -> """{"payload":"$p","sig":"$s"}""".toByteArray() }

    fun list(payload: String = payload()) = EndpointList.parseEnvelope(envelope(payload), keys)
}

class EndpointListTest {
    private fun refused(reason: String, payload: String) {
        val e = assertThrows(IllegalArgumentException::class.java) { TestLists.list(payload) }
        assertEquals(reason, e.message)
    }

    @Test
    fun envelopeAndTxtFormsVerify() {
        val list = TestLists.list(TestLists.payload(extra = ""","lists":["https://l.example/a.json","http://l.example/b"]"""))
        assertEquals(5L, list.seq)
        assertEquals(listOf("w.example"), list.web)
        // The http list URL is dropped, and only https entries stay.
        assertEquals(listOf("https://l.example/a.json"), list.lists)
        val (p, s) = TestLists.sign(TestLists.payload())
        assertEquals(listOf("s.example"), EndpointList.parseTxt("vpe1:k1:$p:$s", TestLists.keys).sub)
        // Only the vpe1 prefix is accepted.
        assertThrows(IllegalArgumentException::class.java) { EndpointList.parseTxt("vpe2:k1:$p:$s", TestLists.keys) }
        val e = assertThrows(IllegalArgumentException::class.java) {
            EndpointList.parseEnvelope(TestLists.envelope(TestLists.payload()), TestLists.otherKeys)
        }
        assertEquals("signature", e.message)
    }

    @Test
    fun payloadRules() {
        refused("version", TestLists.payload().replace("\"v\":1", "\"v\":2"))
        refused("seq", TestLists.payload().replace("\"seq\":5,", ""))
        refused("host", TestLists.payload(web = "\"W.example\""))
        refused("host", TestLists.payload(web = "\"-a.example\""))
        refused("web", TestLists.payload(web = ""))
        // Both an empty web list and 17 web hosts are refused.
        refused("web", TestLists.payload(web = (1..17).joinToString(",") { "\"h$it.example\"" }))
        val many = (1..10).joinToString(",") { "\"https://l$it.example\"" }
        // Ten list URLs are cut to eight rather than refused.
        assertEquals(8, TestLists.list(TestLists.payload(extra = ""","lists":[$many]""")).lists.size)
    }

    @Test
    fun expiryIsInWholeSeconds() {
        val list = TestLists.list()
        // exp is 1,700,000,000 s, so 1,700,000,000,999 ms truncates to exp and is still valid,
        // while 1,700,000,001,000 ms is one second past.
        assertFalse(list.isExpired(1_700_000_000_999))
        assertTrue(list.isExpired(1_700_000_001_000))
    }
}
