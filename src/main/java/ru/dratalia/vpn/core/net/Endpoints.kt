/*
 * Keeps an ordered list of hosts for two host families, website and subscription. It merges
 * baked-in hosts with a signed list that is stored in SharedPreferences and refreshed over the
 * network. `init` loads the stored list and preferred hosts, and `hosts`, `ordered` and `current`
 * derive the order in which hosts are tried. The OkHttp interceptor walks that order for each
 * request and calls `markGood` or `markBad`, so later calls start from a host that worked. Refresh
 * runs on at most one background thread and accepts only lists whose seq does not go backwards;
 * `init` must run first, or nothing is persisted or refreshed.
 */
package ru.dratalia.vpn.core.net

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLHandshakeException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Discovery of live service hosts: a baked-in seed plus a remotely fetched, signed list,
 * so a blocked domain doesn't brick the app. Fetches go through [ServiceNetwork].
 */
object Endpoints {

    // --- baked-in defaults ---
    /** Canonical website host. */
    const val CANONICAL_WEB = "site-one.example"
    /** Path of the signed list on every family host. */
    const val LIST_PATH = "/.well-known/vulpine-endpoints.json"

    // Baked-in WEB and SUB hosts, used as-is while no list is stored.
    val BAKED_WEB = listOf("site-one.example", "site-two.example")
    /**
     * Like BAKED_WEB, these are never dropped: `hosts` always appends or prepends them to the
     * remote list.
     */
    val BAKED_SUB = listOf("sub.site-two.example", "sub.site-three.example")
    /**
     * `refreshNow` tries these first, then any list URLs named by the stored list, with duplicates
     * removed.
     */
    val BAKED_LIST_URLS = EndpointsTrust.LIST_URLS
    /**
     * Each name is queried against every DOH_JSON resolver in turn; `dohTxt` keeps only answers
     * starting with `vpe1:`.
     */
    val TXT_NAMES = listOf("_vpe.site-two.example", "_vpe.site-three.example", "_vpe.site-one.example")
    // DNS-JSON resolvers queried for the TXT pointers.
    val DOH_JSON = listOf("https://dns.google/resolve", "https://cloudflare-dns.com/dns-query")

    /** Host families: website hosts and subscription hosts. */
    enum class Family { WEB, SUB }

    // State
    @Volatile internal var list: EndpointList? = null
        /**
         * Written only by `init`, `accept` and `resetForTest`; readers copy it to a local once,
         * because the refresh thread may replace it concurrently.
         */
        private set
    /**
     * Null until `init`, and used as the initialized flag: `refreshAsync` does nothing and
     * preference writes are skipped while it is null.
     */
    @Volatile private var prefs: SharedPreferences? = null
    /**
     * The remembered-good host per family; every access synchronizes on the map itself, since the
     * interceptor and the refresh thread both touch it.
     */
    private val preferred = HashMap<Family, String>()
    /**
     * Host mapped to a deadline in ms until which it counts as failed. Entries are never pruned;
     * they simply stop counting once `now()` passes them.
     */
    private val badUntil = HashMap<String, Long>()
    /**
     * Only the caller that flips this from false to true starts a refresh thread.
     */
    private val refreshing = AtomicBoolean(false)
    private const val BAD_FOR_MS = 10 * 60 * 1000L
    private const val REFRESH_EVERY_MS = 6 * 60 * 60 * 1000L
    private const val MAX_BUFFERED_BODY = 16L * 1024 * 1024
    private const val PREFS = "vulpine_endpoints"

    /**
     * All demotion, expiry and staleness checks read this clock, so tests can replace it.
     */
    internal var now: () -> Long = { System.currentTimeMillis() }

    /** Load persisted verified state (so the correct host is known before the first call); refreshes when stale. */
    fun init(context: Context) {
        // Later calls return at once, so stored state loads only once per process (until
        // `resetForTest`).
        if (prefs != null) return
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        // A stored envelope that no longer parses or verifies against the current keys leaves
        // `list` null, so only baked hosts are used.
        p.getString("list", null)?.let { env ->
            list = runCatching { EndpointList.parseEnvelope(env.toByteArray(), EndpointsTrust.keys) }.getOrNull()
        }
        synchronized(preferred) {
            p.getString("pref_web", null)?.let { preferred[Family.WEB] = it }
            p.getString("pref_sub", null)?.let { preferred[Family.SUB] = it }
        }
        // With no stored `refreshed_at` the default 0 makes the gap exceed six hours, so a fresh
        // install always refreshes.
        if (now() - p.getLong("refreshed_at", 0L) > REFRESH_EVERY_MS) refreshAsync()
    }

    /**
     * Example: " Site-One.Example. " becomes "site-one.example". Only the looked-up host is
     * normalized; list entries are compared as stored.
     */
    private fun norm(h: String?): String? = h?.trim()?.trimEnd('.')?.lowercase()
    /** Baked hosts come after the list's hosts, except while the stored list is expired.
     *  Order preserved, first occurrence wins. */
    fun hosts(f: Family): List<String> {
        val baked = if (f == Family.WEB) BAKED_WEB else BAKED_SUB
        val l = list ?: return baked
        val remote = if (f == Family.WEB) l.web else l.sub
        // Example: remote [a, b] and baked [s1, a]. A fresh list gives [a, b, s1]; an expired one
        // gives [s1, a, b]. The result is never empty, because baked hosts are always included.
        return (if (l.isExpired(now())) baked + remote else remote + baked).distinct()
    }

    /** The family a host belongs to, or null; WEB is checked first. */
    fun family(host: String?): Family? = when (norm(host) ?: return null) {
        in hosts(Family.WEB) -> Family.WEB
        in hosts(Family.SUB) -> Family.SUB
        else -> null
    }

    /**
     * WEB hosts come first, so a host in both families keeps its WEB position.
     */
    fun allHosts(): List<String> = (hosts(Family.WEB) + hosts(Family.SUB)).distinct()

    /**
     * Hosts ordered for trying: per-family remembered-good host first, then the rest, with
     * recently-failed hosts demoted to the end.
     */
    fun ordered(f: Family): List<String> {
        val base = hosts(f)
        // A remembered host that is no longer in the list is ignored.
        val pref = synchronized(preferred) { preferred[f] }?.takeIf { it in base }
        val seq = if (pref != null) listOf(pref) + (base - pref) else base
        val t = now()
        // `partition` keeps relative order, so demoted hosts stay in their order at the end.
        // Example: [p, x, y] with p bad gives [x, y, p].
        val (bad, good) = synchronized(badUntil) { seq.partition { (badUntil[it] ?: 0L) > t } }
        return good + bad
    }

    /**
     * Safe to call `first()`: `ordered` always contains at least the baked hosts.
     */
    fun current(f: Family): String = ordered(f).first()
    /** `https://<current WEB host>`. */
    fun websiteUrl(): String = "https://" + current(Family.WEB)

    /** Rewrite a URL's host to the family's current host when it's a member of one
     *  (scheme/path/query kept); non-member hosts pass through unchanged. */
    fun rewrite(url: String): String {
        // Unparseable URLs and hosts outside both families are returned exactly as given.
        val u = url.toHttpUrlOrNull() ?: return url
        val f = family(u.host) ?: return url
        val cur = current(f)
        if (cur == u.host) return url
        return u.newBuilder().host(cur).build().toString()
    }

    internal fun markGood(f: Family, host: String) {
        synchronized(badUntil) { badUntil.remove(host) }
        // `put` returns the previous value, so preferences are written only when the preferred
        // host actually changes, not on every success.
        if (synchronized(preferred) { preferred.put(f, host) } != host) {
            prefs?.edit()?.putString(if (f == Family.WEB) "pref_web" else "pref_sub", host)?.apply()
        }
    }

    internal fun markBad(host: String) {
        // Overwrites any earlier deadline, so each new failure restarts the ten minutes from now.
        synchronized(badUntil) { badUntil[host] = now() + BAD_FOR_MS }
    }

    /**
     * Tries a family request against each host in [ordered] order. Non-GET/HEAD requests move
     * to the next host only on connect-stage failures; when more than one host is available,
     * GET/HEAD bodies are buffered (up to 16 MiB) so body-stage failures move on too. A canceled
     * call never moves on. Blocking-looking responses (451, or a redirect leaving the families)
     * move on unless on the last host. Non-family hosts pass through with one plain call.
     */
    val interceptor = Interceptor { chain ->
        val original = chain.request()
        val family = family(original.url.host) ?: return@Interceptor chain.proceed(original)
        val hosts = ordered(family)
        // With a single host there is nowhere to hop, so the chain's own timeouts and a streamed
        // body are kept.
        val hop = hosts.size > 1
        var prior: IOException? = null
        for ((i, host) in hosts.withIndex()) {
            // A canceled call leaves the loop. If no failure was recorded, the final throw reports
            // "Canceled".
            if (chain.call().isCanceled()) break
            val req = retarget(original, family, host)
            // Per-host timeouts stop one stalled host from using the whole budget. Non-idempotent
            // calls get only a connect timeout, since they never hop after connecting.
            val stepChain = when {
                !hop -> chain
                isIdempotent(original) -> chain
                    .withConnectTimeout(6, TimeUnit.SECONDS)
                    .withReadTimeout(15, TimeUnit.SECONDS)
                else -> chain.withConnectTimeout(6, TimeUnit.SECONDS)
            }
            try {
                val resp = stepChain.proceed(req)
                // The last host is never judged blocked, so the caller still receives its
                // response.
                if (i < hosts.lastIndex && looksBlocked(resp, family)) {
                    resp.close()
                    markBad(host)
                    continue
                }
                // Bound AND buffer inside the guarded step: a truncated/stalled body surfaces
                // here as body-stage IOException and hops like a connect failure does.
                val body = resp.body
                val out =
                    if (hop && isIdempotent(original) && body != null) {
                        val bytes =
                            body.source().use { s ->
                                s.request(MAX_BUFFERED_BODY + 1)
                                if (s.buffer.size > MAX_BUFFERED_BODY) throw IOException("response too large")
                                s.buffer.readByteArray()
                            }
                        // The buffered bytes replace the body; `use` has already closed the
                        // original source.
                        resp.newBuilder().body(bytes.toResponseBody(body.contentType())).build()
                    } else {
                        resp
                    }
                markGood(family, host)
                // Success on a later host means earlier ones failed, so a background refresh is
                // started.
                if (i > 0) refreshAsync()
                return@Interceptor out
            } catch (e: IOException) {
                // A canceled call must not hop to the next host.
                if (chain.call().isCanceled()) throw e
                // Chains each earlier failure onto the newest one, so the final throw carries
                // every host's error.
                prior?.let { e.addSuppressed(it) }
                markBad(host)
                // A non-GET request that may have reached the server is not replayed elsewhere, so
                // only connect-stage failures hop.
                if (!isIdempotent(original) && !isConnectStage(e)) throw e
                prior = e
            }
        }
        // Reached when every host failed or the call was canceled.
        refreshAsync()
        throw prior ?: IOException("Canceled")
    }

    internal fun isConnectStage(e: IOException): Boolean {
        return when {
            e is UnknownHostException || e is ConnectException ||
                e is NoRouteToHostException || e is SSLHandshakeException -> true
            // A socket timeout counts as connect-stage only when its message mentions "connect";
            // read timeouts do not.
            e is SocketTimeoutException -> e.message?.contains("connect", ignoreCase = true) == true
            e.cause is ConnectException || e.cause is UnknownHostException -> true
            else -> false
        }
    }

    private fun isIdempotent(req: Request) = req.method == "GET" || req.method == "HEAD"

    /** Same call, next host: swap the host (path/query kept), and the Origin on WEB calls
     *  that carried an Origin of a WEB host. */
    private fun retarget(req: Request, f: Family, host: String): Request {
        if (req.url.host == host) return req
        val b = req.newBuilder().url(req.url.newBuilder().host(host).build())
        val origin = req.header("Origin")?.toHttpUrlOrNull()
        // Only an Origin that is itself a WEB host is rewritten; any other Origin is sent
        // unchanged.
        if (f == Family.WEB && origin != null && family(origin.host) == Family.WEB) {
            b.header("Origin", "https://$host")
        }
        return b.build()
    }

    private fun looksBlocked(resp: Response, f: Family): Boolean {
        if (resp.code == 451) return true
        if (resp.code in 300..399) {
            val loc = resp.header("Location") ?: return false
            // A relative Location is resolved against the request URL; a missing or unresolvable
            // one is not treated as blocked.
            val next = resp.request.url.resolve(loc) ?: return false
            // Blocked only when the redirect leaves the families' hosts; a same-family
            // Location propagates unchanged.
            return family(next.host) == null
        }
        return false
    }

    // --- refresh chain ---

    internal fun accept(candidate: EndpointList): Boolean {
        val cur = list
        // An older seq is rejected. An equal seq counts as accepted, which ends the refresh chain,
        // but the stored list is kept.
        if (cur != null && candidate.seq < cur.seq) return false
        if (cur != null && candidate.seq == cur.seq) return true
        list = candidate
        // The raw envelope is stored so `init` can verify it again on the next start.
        prefs?.edit()?.putString("list", candidate.envelope)?.apply()
        return true
    }

    /**
     * Any exception, a non-200 status or a missing body yields null.
     */
    private fun get(url: String, accept: String = "application/json"): ByteArray? = runCatching {
        fetchClient.newCall(Request.Builder().url(url).header("Accept", accept).build()).execute().use { r ->
            if (r.code != 200) return@use null
            // Bounded read: a body over 16 KiB counts as no answer.
            val body = r.body ?: return@use null
            body.source().run {
                // `request` returns true only when 16385 bytes are available, meaning the body
                // exceeds the 16 KiB limit.
                if (request(16_384 + 1)) return@use null
                buffer.readByteArray()
            }
        }
    }.getOrNull()

    /**
     * Synchronous refresh through the whole chain: the list path on every family host, then the
     * baked and listed list URLs, then DNS TXT pointers over DoH. Returns the current list once a
     * candidate is accepted, else null; a host that served a valid list becomes its family's
     * preferred host.
     */
    internal fun refreshNow(): EndpointList? {
        val keys = EndpointsTrust.keys
        for (f in Family.values()) for (host in ordered(f)) {
            val env = get("https://$host$LIST_PATH") ?: continue
            val cand = runCatching { EndpointList.parseEnvelope(env, keys) }.getOrNull() ?: continue
            // A host that serves a verifiable list becomes preferred even when `accept` rejects
            // that list as older.
            markGood(f, host)
            if (accept(cand)) return done(cand)
        }
        // Baked URLs come first, then those named by the current list.
        val listUrls = (BAKED_LIST_URLS + list?.lists.orEmpty()).distinct()
        for (url in listUrls) {
            val env = get(url) ?: continue
            val cand = runCatching { EndpointList.parseEnvelope(env, keys) }.getOrNull() ?: continue
            if (accept(cand)) return done(cand)
        }
        for (name in TXT_NAMES) for (doh in DOH_JSON) {
            val body = get("$doh?name=$name&type=TXT", "application/dns-json") ?: continue
            val env = runCatching { dohTxt(body) }.getOrNull() ?: continue
            val cand = runCatching { EndpointList.parseTxt(env, keys) }.getOrNull() ?: continue
            if (accept(cand)) return done(cand)
        }
        return null
    }

    /**
     * Returns the stored list, which for an equal seq is the existing one rather than the
     * candidate.
     */
    private fun done(l: EndpointList): EndpointList {
        prefs?.edit()?.putLong("refreshed_at", now())?.apply()
        return list ?: l
    }

    /** Pull `vpe1:`-prefixed TXT data out of a DNS-JSON response (Google/Cloudflare shape). */
    internal fun dohTxt(body: ByteArray): String? {
        // Responses without an "Answer" array yield null; malformed JSON throws and is caught by
        // the caller's `runCatching`.
        val answers = Json.parseToJsonElement(body.decodeToString()).jsonObject["Answer"] as? JsonArray ?: return null
        for (a in answers) {
            val o = a.jsonObject
            // 16 is the DNS TXT record type; other answers, such as CNAMEs, are skipped.
            if (o["type"]?.jsonPrimitive?.intOrNull != 16) continue
            val data = o["data"]?.jsonPrimitive?.contentOrNull ?: continue
            // TXT data can arrive as several quoted strings, which are joined. Example:
            // "\"vpe1:ab\" \"cd\"" gives "vpe1:abcd". Data with no quotes is used as is.
            val joined = Regex("\"([^\"]*)\"").findAll(data).map { it.groupValues[1] }.toList()
                .let { if (it.isNotEmpty()) it.joinToString("") else data }
            if (joined.startsWith("vpe1:")) return joined
        }
        return null
    }

    /** Kick an async refresh (deduped). Called at boot and from the `interceptor` on trouble. */
    fun refreshAsync() {
        // Does nothing before `init`, or while a refresh is already running.
        if (prefs == null || !refreshing.compareAndSet(false, true)) return
        Thread({
            // Errors are swallowed so the flag is always reset and later refreshes can run.
            runCatching { refreshNow() }
            refreshing.set(false)
        }, "endpoints-refresh").apply { isDaemon = true }.start()
    }

    /** Client for list and DoH fetches: ServiceNetwork DNS, sockets and fallback,
     *  short timeouts, no redirects. */
    private val fetchClient: OkHttpClient by lazy {
        // Redirects are off, so a list or DNS answer is read only from the exact URL requested.
        OkHttpClient.Builder()
            .dns(ServiceNetwork.serviceDns)
            .socketFactory(ServiceNetwork.serviceSocketFactory)
            .addInterceptor(ServiceNetwork.fallbackInterceptor)
            .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).callTimeout(9, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false)
            .build()
    }

    /**
     * Clears state and the clock, but neither `refreshing` nor the lazily built `fetchClient`.
     */
    internal fun resetForTest() {
        list = null
        prefs = null
        synchronized(preferred) { preferred.clear() }
        synchronized(badUntil) { badUntil.clear() }
        now = { System.currentTimeMillis() }
    }
}
