/*
 * Holds the device-management rules without doing any IO. shortUuid and request check every input
 * against fixed patterns and an allowed host list before a request exists. decode turns a status
 * and a bounded body into a NativeDeviceList or a typed NativeDevicesException.
 * NativeDevicesClient calls them in that order, and nothing here is mutable.
 */
package ru.dratalia.vpn.core.api

import java.net.URI
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dratalia.vpn.core.model.NativeDeviceList

/**
 * The pure device-management rules: the request target, every outbound header, the body, the
 * 65,536-byte bound, and fail-closed response parsing. Requests are built only for the token-feed
 * hosts with the narrow header set below; any other target is refused before the IO layer runs.
 */
object NativeDevicesPolicy {
    /** Default request base and the `Origin` header value. */
    const val ORIGIN = "https://sub.service.example"
    /**
     * The same bound is used by the client's read limit and by decode's length check.
     */
    const val MAX_BODY = 65_536L
    /** Pause after a rate-limit response. */
    const val RATE_LIMIT_PAUSE_MS = 30_000L

    /**
     * A short UUID is exactly 16 URL-safe characters, a ref is exactly 24 lowercase hex digits,
     * and an hwid is 1 to 128 characters. None of these character sets includes a quote or a
     * backslash.
     */
    private val shortUuidPattern = Regex("^[A-Za-z0-9_-]{16}$")
    private val refPattern = Regex("^[0-9a-f]{24}$")
    private val hwidPattern = Regex("^[A-Za-z0-9._=:-]{1,128}$")

    // ignoreUnknownKeys: fields the typed NativeDeviceList doesn't model are skipped; the remaining
    // checks in decode() still fail closed.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Extracts and validates the short UUID (the feed URL's path without its leading slash) from a token
     * feed URL. Returns null if the URL is not a token feed or the short UUID is malformed.
     */
    fun shortUuid(feedUrl: String): String? {
        if (!NativeSubscription.isFeedUrl(feedUrl)) return null
        // A path that cannot be parsed yields null. So does a path that, after its leading slash
        // is removed, is not exactly 16 allowed characters, for example one with a second segment.
        val raw = runCatching { URI(feedUrl).rawPath.removePrefix("/") }.getOrNull() ?: return null
        return raw.takeIf { shortUuidPattern.matches(it) }
    }

    /**
     * Builds the sole permitted request. [base] must be `https://` plus one of the feed hosts; [ref] is
     * required for `unbind` and forbidden for `list`. Any invalid argument throws
     * [NativeDevicesException.Unavailable].
     */
    fun request(
        action: String,
        shortUuid: String,
        ref: String? = null,
        hwid: String,
        base: String = ORIGIN,
    ): Request {
        if (!(action == "list" || action == "unbind")) throw NativeDevicesException.Unavailable()
        // Both sides must agree, so list with a ref and unbind without one both throw.
        if ((action == "unbind") != (ref != null)) throw NativeDevicesException.Unavailable()
        if (!shortUuid.matches(shortUuidPattern)) throw NativeDevicesException.Unavailable()
        ref?.let { if (!it.matches(refPattern)) throw NativeDevicesException.Unavailable() }
        if (!hwid.matches(hwidPattern)) throw NativeDevicesException.Unavailable()
        if (base !in NativeSubscription.FEED_HOSTS.map { "https://$it" }) throw NativeDevicesException.Unavailable()
        // The JSON is built by hand without escaping, which works only because every value was
        // already matched against patterns that exclude quotes and backslashes. unbind yields
        // {"ref":"…","short_uuid":"…"}, and list yields only the short_uuid field.
        val body = buildString {
            append("{")
            ref?.let { append("\"ref\":\"").append(it).append("\",") }
            append("\"short_uuid\":\"").append(shortUuid).append("\"}")
        }.toByteArray(Charsets.UTF_8).toRequestBody("application/json".toMediaType())
        // The Origin header is always the fixed ORIGIN, whichever feed host base names, and X-HWID
        // carries the hwid checked above.
        return Request.Builder()
            .url("$base/__proon/devices/$action")
            .post(body)
            .header("Content-Type", "application/json")
            .header("Accept", "application/json")
            .header("Origin", ORIGIN)
            .header("X-ProON-Surface", "app")
            .header("X-HWID", hwid)
            .build()
    }

    /**
     * Maps a bounded response to a [NativeDeviceList]. Every status other than 200 maps to a typed error;
     * a missing, oversized, unparsable or inconsistent body (negative count, non-positive limit, malformed
     * ref, more than one current device) throws [NativeDevicesException.Unavailable].
     */
    fun decode(status: Int, body: String?): NativeDeviceList {
        // The status is checked before the body, so an error status wins even when the body is
        // missing or too large.
        when (status) {
            200 -> Unit
            409 -> throw NativeDevicesException.DeviceGone()
            429 -> throw NativeDevicesException.RateLimited()
            403 -> throw NativeDevicesException.UnbindDisabled()
            404 -> throw NativeDevicesException.NotOffered()
            else -> throw NativeDevicesException.Unavailable()
        }
        if (body == null || body.length > MAX_BODY) throw NativeDevicesException.Unavailable()
        val parsed = runCatching { json.decodeFromString<NativeDeviceList>(body) }
            .getOrElse { throw NativeDevicesException.Unavailable() }
        // A missing limit counts as 1 and passes. A limit of 0, connected of -1, a ref with an
        // uppercase letter, or two devices flagged current each fail the check.
        val consistent = parsed.connected >= 0 &&
            (parsed.limit ?: 1) > 0 &&
            parsed.devices.all { it.ref.matches(refPattern) } &&
            parsed.devices.count { it.current } <= 1
        if (!consistent) throw NativeDevicesException.Unavailable()
        return parsed
    }
}
