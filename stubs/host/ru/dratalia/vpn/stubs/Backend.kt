/*
 * Stand-in for the servers the app calls, which can't be had here: the client API under
 * https://service.example/mobile/client/v1, native delivery at
 * https://service.example/mobile/commercial/native-delivery and the feed hosts'
 * /__proon/devices/list|unbind. One HTTPS server on 127.0.0.1:443 answers for every name in the
 * hosts file beside the data file, with one self-signed certificate made on first start
 * (target/backend/server.p12, password changeit, also the app's trust store). It works on the
 * accounts, servers and devices of the data file, kept in memory while it runs. The sign-in e-mail
 * is a plain stand-in: the code is printed here. Run: stubs/run.sh backend.
 */
package ru.dratalia.vpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

@Serializable
class Device(val ref: String, val hwid: String, var name: String, var type: String = "", var platform: String = "")

@Serializable
class Account(
    val email: String,
    @SerialName("user_id") val userId: String,
    val plan: String? = null,
    val feed: String,
    @SerialName("device_limit") val deviceLimit: Int,
    val devices: MutableList<Device> = mutableListOf(),
)

@Serializable
class BackendData(val slogan: String, val accounts: MutableList<Account>, val servers: List<JsonObject>)

class Backend(private val data: BackendData) {
    private val random = SecureRandom()
    private val codes = HashMap<String, String>()
    private val sessions = HashMap<String, Account>()

    private fun error(code: Int, text: String) = code to buildJsonObject { put("error", text) }

    private fun profile(a: Account) = buildJsonObject {
        put("user_id", a.userId); put("email", a.email); put("plan", a.plan); put("active", a.plan != null)
    }

    private fun hex(chars: Int) = (1..chars).map { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")

    /** Answers one request: the status and the JSON body. */
    @Synchronized
    fun answer(host: String, path: String, body: JsonObject, token: String?, hwid: String?): Pair<Int, JsonElement> {
        fun field(name: String) = body[name]?.jsonPrimitive?.contentOrNull?.trim()
        if (path.startsWith("/__proon/devices/")) {
            val account = data.accounts.find { it.feed == field("short_uuid") } ?: return error(404, "unknown feed")
            if (hwid == null) return error(400, "X-HWID missing")
            when (path.removePrefix("/__proon/devices/")) {
                "list" -> Unit
                "unbind" -> if (!account.devices.removeIf { it.ref == field("ref") }) return error(409, "device gone")
                else -> return error(404, "not found")
            }
            return 200 to buildJsonObject {
                put("connected", account.devices.size)
                put("limit", account.deviceLimit)
                putJsonArray("devices") {
                    account.devices.forEach { d ->
                        add(buildJsonObject { put("ref", d.ref); put("current", d.hwid == hwid); put("name", d.name) })
                    }
                }
            }
        }
        if (host != "service.example") return error(404, "not found")
        val session = token?.let { sessions[it] }
        val email = field("email")?.lowercase()
        return when (path) {
            "/mobile/client/v1/config" -> 200 to buildJsonObject { put("slogan", data.slogan) }
            "/mobile/client/v1/auth/email/request-code" -> {
                if (email == null || '@' !in email) return error(400, "Неверный адрес почты")
                val code = "%06d".format(random.nextInt(1_000_000))
                codes[email] = code
                println("Код для $email: $code")
                200 to buildJsonObject { }
            }
            "/mobile/client/v1/auth/email/confirm-code" -> {
                if (email == null || codes[email] == null || codes[email] != field("code")) return error(400, "Неверный код")
                val deviceId = field("hwid") ?: return error(400, "Нет идентификатора устройства")
                val account = data.accounts.find { it.email == email }
                    ?: Account(email, "u-" + hex(8), null, UUID.randomUUID().toString().take(16), 1).also { data.accounts += it }
                val device = account.devices.find { it.hwid == deviceId }
                    ?: if (account.devices.size >= account.deviceLimit) return error(403, "Все места устройств в тарифе заняты")
                    else Device(hex(24), deviceId, "").also { account.devices += it }
                device.name = field("device_name").orEmpty()
                device.type = field("device_type").orEmpty()
                device.platform = "${field("platform")} ${field("os_version")}, приложение ${field("app_version")}"
                codes.remove(email)
                val newToken = UUID.randomUUID().toString()
                sessions[newToken] = account
                200 to buildJsonObject { put("token", newToken); put("account", profile(account)) }
            }
            "/mobile/client/v1/account" -> if (session == null) error(401, "Сессия недействительна") else 200 to profile(session)
            "/mobile/commercial/native-delivery" -> when {
                session == null -> error(401, "Сессия недействительна")
                session.plan == null -> error(403, "Нет активной подписки")
                else -> 200 to buildJsonObject {
                    putJsonObject("canonical_delivery") { putJsonArray("servers") { data.servers.forEach { add(it) } } }
                }
            }
            else -> error(404, "not found")
        }
    }

    private fun handle(exchange: HttpExchange) = exchange.use { ex ->
        val body = runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrDefault(JsonObject(emptyMap()))
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (code, answer) = answer(host, ex.requestURI.path, body, token, ex.requestHeaders.getFirst("X-HWID"))
        println("${ex.requestMethod} https://$host${ex.requestURI.path} -> $code")
        val bytes = answer.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val dataFile = File(args.getOrElse(0) { "stubs/backend/data.json" })
            val names = File(dataFile.parentFile, "hosts").readLines().flatMap { it.trim().split(Regex("\\s+")).drop(1) }
            val store = File("target/backend/server.p12")
            if (!store.exists()) {
                store.parentFile.mkdirs()
                ProcessBuilder(
                    "keytool", "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "changeit",
                    "-alias", "backend", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
                    "-dname", "CN=service.example", "-noprompt", "-ext", "SAN=" + names.joinToString(",") { "dns:$it" },
                ).inheritIO().start().waitFor()
            }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
            val backend = Backend(Json.decodeFromString(BackendData.serializer(), dataFile.readText()))
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
                createContext("/") { backend.handle(it) }
                start()
            }
            println("Backend stand-in on https://127.0.0.1:443 for ${names.joinToString(" ")}")
        }
    }
}
