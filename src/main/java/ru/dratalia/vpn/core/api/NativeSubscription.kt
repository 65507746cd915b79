/*
 * Checks user-entered subscription feed URLs against a strict shape and a host allowlist, and
 * exchanges a delivery token for a VPNConfig over HTTP. isFeedUrl is the single gate, and
 * feedOrigin derives an origin only from URLs it accepts. config builds the POST through
 * deliveryRequest, runs it on the shared client on the IO dispatcher, and decodes the reply
 * leniently, so only canonical_delivery must be present. Because the client never follows
 * redirects, a 3xx reply fails the success check instead of being followed.
 */
package ru.dratalia.vpn.core.api

import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ru.dratalia.vpn.core.model.VPNConfig
import ru.dratalia.vpn.core.net.Endpoints
import ru.dratalia.vpn.core.net.ServiceNetwork

/**
 * Native subscription delivery: validates user-entered feed URLs and resolves a
 * delivery token into a [VPNConfig].
 */
object NativeSubscription {
    /** Origin sent to the delivery endpoint. */
    const val ORIGIN = "https://service.example"

    /** Client for subscription/delivery requests: bypasses the VPN tunnel via
     *  [ServiceNetwork] and never follows redirects. */
    internal val client: OkHttpClient = ServiceNetwork.bypassTunnelForService(
        OkHttpClient.Builder(),
    ).followRedirects(false).followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    // Lenient: unknown keys from the backend must not break parsing.
    private val json = Json { ignoreUnknownKeys = true }

    /** Hosts allowed to serve subscription feeds, taken from [Endpoints.hosts]. */
    val FEED_HOSTS: List<String>
        get() = Endpoints.hosts(Endpoints.Family.SUB)

    /** Structural + allowlist pin of the user-entered feed URL. Rejects (→ false)
     *  anything with query/userinfo/port/fragment; requires https + an allowlisted host + a
     *  single opaque slug path ^/[A-Za-z0-9_-]{8,32}$ re-serialising to the exact input. */
    fun isFeedUrl(raw: String): Boolean {
        // Malformed input throws URISyntaxException, and the catch turns that into false instead
        // of letting it escape.
        return try {
            val uri = URI(raw)
            val host = uri.host
            // FEED_HOSTS is re-read through its getter on every call, and the host must match an
            // entry exactly; a URL with no host gets a null host, which is never in the list.
            if (uri.scheme != "https" || host !in FEED_HOSTS) return false
            // A port of -1 means none was written, so even an explicit :443 is rejected.
            if (uri.port != -1 || uri.userInfo != null || uri.query != null || uri.fragment != null) return false
            val path = uri.rawPath
            // rawPath keeps percent-escapes, so encoded characters fail the pattern; "/abcd1234"
            // passes, while "/abc" (too short) and "/abcd/efgh" (two segments) fail.
            if (!path.matches(Regex("^/[A-Za-z0-9_-]{8,32}$"))) return false
            raw == "https://$host${uri.rawPath}"
        } catch (_: Throwable) {
            // Catching Throwable makes every failure, not only URI errors, read as an invalid URL.
            false
        }
    }

    /** `https://<host>` Origin for a valid feed URL, else null. */
    @Throws(URISyntaxException::class)
    fun feedOrigin(raw: String): String? =
        if (isFeedUrl(raw)) "https://${URI(raw).host}" else null

    /**
     * POST to the native-delivery endpoint, authorised with the bearer [token].
     */
    internal fun deliveryRequest(token: String): Request =
        Request.Builder()
            .url("https://service.example/mobile/commercial/native-delivery")
            .header("Origin", ORIGIN)
            .header("Authorization", "Bearer $token")
            // Empty JSON object `{}` as the body.
            .post(byteArrayOf(0x7B, 0x7D).toRequestBody("application/json".toMediaType()))
            .build()

    /**
     * Resolves a delivery [token] into a [VPNConfig] through the native-delivery
     * endpoint, off the main thread.
     */
    suspend fun config(token: String): VPNConfig = withContext(Dispatchers.IO) {
        // use closes the response even when the check below throws.
        client.newCall(deliveryRequest(token)).execute().use { response ->
            check(response.isSuccessful) { "native delivery failed: HTTP ${response.code}" }
            // A missing body becomes an empty string, which the decoder rejects with an exception
            // instead of producing a default.
            val body = response.body?.string().orEmpty()
            // Decoding and conversion failures propagate to the caller of config as exceptions.
            json.decodeFromString(Envelope.serializer(), body).canonical_delivery.toVPNConfig()
        }
    }

    /** Response envelope of the native-delivery endpoint. */
    @Serializable
    internal data class Envelope(val canonical_delivery: NativeDelivery)
}
