/*
 * Reads or changes the device list for a token feed. send derives the short UUID and the origin
 * from the feed URL and asks NativeDevicesPolicy to build the request. It then runs the call on
 * the IO dispatcher with a dedicated client and reads a size-bounded body. Finally it hands the
 * status and body back to the policy for decoding, so every failure reaches callers as a
 * NativeDevicesException subtype.
 */
package ru.dratalia.vpn.core.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import ru.dratalia.vpn.core.model.NativeDeviceList
import ru.dratalia.vpn.core.net.ServiceNetwork

/**
 * Native device management through the feed origin's `__proon/devices/list|unbind` routes.
 * No redirects are followed; all validation and response mapping belong to [NativeDevicesPolicy].
 */
object NativeDevicesClient {

    private val client: OkHttpClient = ServiceNetwork.bypassTunnelForService(OkHttpClient.Builder())
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()

    /** Live device list from the feed origin. */
    suspend fun list(feedUrl: String, hwid: String): NativeDeviceList = send("list", feedUrl, ref = null, hwid)

    /** Unbinds the device with the given [ref]. */
    suspend fun unbind(feedUrl: String, ref: String, hwid: String): NativeDeviceList = send("unbind", feedUrl, ref, hwid)

    /** [feedUrl] supplies the short UUID and the origin to POST to; all gates are the policy's. */
    private suspend fun send(action: String, feedUrl: String, ref: String?, hwid: String): NativeDeviceList =
        withContext(Dispatchers.IO) {
            // A feed URL that is not a token feed, or whose origin cannot be derived, ends here as
            // NotOffered before any request is built.
            val shortUuid = NativeDevicesPolicy.shortUuid(feedUrl) ?: throw NativeDevicesException.NotOffered()
            val base = NativeSubscription.feedOrigin(feedUrl) ?: throw NativeDevicesException.NotOffered()
            val request = NativeDevicesPolicy.request(action, shortUuid, ref, hwid, base = base)
            val response = try {
                client.newCall(request).execute()
            } catch (e: IOException) {
                // Transport failures, including the connect, read and call timeouts, are reported
                // as Unavailable, and the cause is dropped.
                throw NativeDevicesException.Unavailable()
            }
            // use closes the response on every path, including the oversize throw.
            response.use {
                val source = it.body?.source()
                val body = if (source == null) {
                    null
                } else try {
                    // Read one byte past the limit to detect overflow before buffering an unbounded body.
                    if (source.request(NativeDevicesPolicy.MAX_BODY + 1)) throw NativeDevicesException.Unavailable()
                    source.readUtf8()
                } catch (e: IOException) {
                    // A stall or drop while the body is read is a transport failure too.
                    throw NativeDevicesException.Unavailable()
                }
                // A null body still reaches decode, which checks the status first, so a 429 with
                // no body reports RateLimited rather than Unavailable.
                NativeDevicesPolicy.decode(it.code, body)
            }
        }
}
