/*
 * Parses and verifies a signed host list that arrives either as a JSON envelope with base64
 * `payload` and `sig` fields or as a colon-separated TXT record. Both parsers decode the payload
 * and signature bytes, build a canonical JSON envelope string, and pass everything to `verified`.
 * `verified` checks the signature first and only then reads the payload JSON. It enforces the
 * version, the host-name rules and the list limits before building the immutable result.
 */
package ru.dratalia.vpn.core.net

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString

/**
 * Подписанный список хостов. Любой его источник (JSON-файл или TXT-строка) отдаёт одно подписанное
 * тело, а доверие создаёт только ECDSA-подпись одним из переданных ключей. Здесь парсинг и проверка.
 */
class EndpointList(
    val seq: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val web: List<String>,
    val sub: List<String>,
    val lists: List<String>,
    /** Канонический JSON-конверт с подписью. */
    val envelope: String,
) {
    /**
     * `expiresAt` is in seconds, so the milliseconds are truncated first. For example,
     * 1_700_000_000_999 ms becomes 1_700_000_000, which is not expired when `exp` equals
     * 1_700_000_000. A missing `exp` becomes 0, so the list counts as expired for any positive
     * time.
     */
    fun isExpired(nowMs: Long): Boolean = nowMs / 1000 > expiresAt

    companion object {
        /**
         * Accepts lowercase names of 4 to 253 characters with at least one dot. Each label has at
         * most 63 characters and has no hyphen at either end. The last label must start with a
         * letter, and uppercase is rejected.
         */
        private val HOST = Regex("^(?=.{4,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z][a-z0-9-]{0,61}[a-z0-9]$")
        /**
         * Only https is allowed. The host contains no port, query or fragment, and the path is
         * limited to unreserved characters and slashes.
         */
        private val LIST_URL = Regex("^https://[a-z0-9.-]+(/[A-Za-z0-9._~/-]*)?$")

        /** JSON-конверт из файла. Бросает при неверной подписи/формате. */
        fun parseEnvelope(bytes: ByteArray, keys: List<PublicKey>): EndpointList {
            val json = Json.parseToJsonElement(bytes.decodeToString()).jsonObject
            // A missing, non-string or non-base64 `payload` becomes an `IllegalArgumentException`.
            val payload = json["payload"]?.jsonPrimitive?.contentOrNull?.decodeBase64()?.toByteArray()
                ?: throw IllegalArgumentException("payload")
            val sig = json["sig"]?.jsonPrimitive?.contentOrNull?.decodeBase64()?.toByteArray()
                ?: throw IllegalArgumentException("sig")
            // Конверт сохраняется в виде повторной сериализации исходного JSON.
            return verified(payload, sig, keys, Json.encodeToString(JsonObject.serializer(), json))
        }

        /** TXT-строка `vpe1:<kid>:<payload>:<sig>` (base64). */
        fun parseTxt(txt: String, keys: List<PublicKey>): EndpointList {
            // Base64 contains no colon, so a well-formed record splits into exactly four parts.
            val p = txt.trim().split(":")
            if (p.size != 4 || p[0] != "vpe1") throw IllegalArgumentException("txt")
            val payload = p[2].decodeBase64()?.toByteArray() ?: throw IllegalArgumentException("payload")
            val sig = p[3].decodeBase64()?.toByteArray() ?: throw IllegalArgumentException("sig")
            // Restricting `kid` to this alphabet lets it be inserted into the JSON string below
            // without escaping. It is not used to pick a key.
            if (!Regex("^[A-Za-z0-9_-]{1,32}$").matches(p[1])) throw IllegalArgumentException("kid")
            // Нормализуем в тот же вид JSON-конверта, что и у parseEnvelope.
            val envelope = """{"kid":"${p[1]}","payload":"${payload.toByteString().base64()}","sig":"${sig.toByteString().base64()}"}"""
            return verified(payload, sig, keys, envelope)
        }

        /**
         * Each key is tried in turn. Any exception, such as a key of the wrong type or a malformed
         * DER signature, counts as a failed match rather than being thrown.
         */
        private fun verified(payload: ByteArray, sig: ByteArray, keys: List<PublicKey>, envelope: String): EndpointList {
            val ok = keys.any { key ->
                runCatching {
                    Signature.getInstance("SHA256withECDSA").run {
                        initVerify(key); update(payload); verify(sig)
                    }
                }.getOrDefault(false)
            }
            if (!ok) throw IllegalArgumentException("signature")
            val p = Json.parseToJsonElement(payload.decodeToString()).jsonObject
            // The version must be exactly the integer 1. A string "1" or a missing field is
            // rejected.
            if (p["v"]?.jsonPrimitive?.intOrNull != 1) throw IllegalArgumentException("version")
            // `seq` is required, while `iat` and `exp` fall back to 0 when absent or non-numeric.
            return EndpointList(
                seq = p["seq"]?.jsonPrimitive?.longOrNull ?: throw IllegalArgumentException("seq"),
                issuedAt = p["iat"]?.jsonPrimitive?.longOrNull ?: 0,
                expiresAt = p["exp"]?.jsonPrimitive?.longOrNull ?: 0,
                web = p.hosts("web"),
                sub = p.hosts("sub"),
                // lists — свои https-источники; опциональны, оставляем только https, ≤8.
                lists = (p["lists"] as? JsonArray)
                    ?.map { it.jsonPrimitive.content }
                    ?.filter { LIST_URL.matches(it) }
                    ?.take(8) ?: emptyList(),
                envelope = envelope,
            )
        }

        /**
         * Unlike `lists`, a single bad host rejects the whole document rather than being filtered
         * out. An array with no entries or more than 16 entries is also rejected.
         */
        private fun JsonObject.hosts(name: String): List<String> {
            val a = this[name]?.jsonArray ?: throw IllegalArgumentException(name)
            if (a.size !in 1..16) throw IllegalArgumentException(name)
            return a.map { it.jsonPrimitive.content.also { h -> if (!HOST.matches(h)) throw IllegalArgumentException("host") } }
        }

        /**
         * Expects a base64 X.509 SubjectPublicKeyInfo. Invalid base64 throws a
         * `NullPointerException` through `!!`.
         */
        fun publicKey(spkiBase64: String): PublicKey =
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spkiBase64.decodeBase64()!!.toByteArray()))
    }
}
