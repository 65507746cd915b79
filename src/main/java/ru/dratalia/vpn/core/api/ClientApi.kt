/*
 * Calls the backend's client API under DesignTokens.API_BASE_URL: the e-mail sign-in (request a
 * code, confirm it with the device's ClientMeta fields and hwid), the account behind a session
 * token and the app config. Built like NativeSubscription's client: off the tunnel through
 * ServiceNetwork, no redirects, lenient JSON. A non-2xx answer throws ApiException with the
 * backend's `error` text.
 */
package ru.dratalia.vpn.core.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.dratalia.vpn.core.design.DesignTokens
import ru.dratalia.vpn.core.model.AppConfig
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.net.ServiceNetwork

/** Клиент API сервиса: вход по почте, аккаунт, настройки. */
object ClientApi {

    /** The backend answered [code]; [message] is its `error` text when it gave one. */
    class ApiException(val code: Int, message: String) : IOException(message)

    /** A confirmed sign-in: the session token and its account. */
    @Serializable
    data class Session(val token: String, val account: UserProfile)

    private val client: OkHttpClient = ServiceNetwork.bypassTunnelForService(OkHttpClient.Builder())
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    private val json = Json { ignoreUnknownKeys = true }

    /** Asks the backend to e-mail a one-time code to [email]. */
    suspend fun requestCode(email: String) {
        call("/auth/email/request-code", body = buildJsonObject { put("email", email) })
    }

    /** Confirms [code] for [email] and registers this device under [hwid]. */
    suspend fun confirmCode(email: String, code: String, hwid: String): Session =
        json.decodeFromString(
            Session.serializer(),
            call("/auth/email/confirm-code", body = buildJsonObject {
                put("email", email)
                put("code", code)
                put("hwid", hwid)
                put("platform", ClientMeta.PLATFORM)
                put("app_version", ClientMeta.appVersion)
                put("os_version", ClientMeta.osVersion)
                put("device_name", ClientMeta.deviceName)
                put("device_type", ClientMeta.deviceType)
            }),
        )

    /** The account behind [token]; an unknown token answers 401. */
    suspend fun account(token: String): UserProfile =
        json.decodeFromString(UserProfile.serializer(), call("/account", token = token))

    suspend fun config(): AppConfig = json.decodeFromString(AppConfig.serializer(), call("/config"))

    private suspend fun call(path: String, token: String? = null, body: JsonObject? = null): String =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(DesignTokens.API_BASE_URL + path)
                .header("Accept", "application/json")
                .apply { token?.let { header("Authorization", "Bearer $it") } }
                .apply { body?.let { post(it.toString().toRequestBody("application/json".toMediaType())) } }
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val error = runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.contentOrNull }
                        .getOrNull()
                    throw ApiException(response.code, error ?: "HTTP ${response.code}")
                }
                text
            }
        }
}
