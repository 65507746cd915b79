/*
 * The canonical delivery that the native-delivery endpoint returns for a token: the servers with
 * their health and ping. toVPNConfig turns it into the app's model.
 */
package ru.dratalia.vpn.core.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.dratalia.vpn.core.model.VPNConfig
import ru.dratalia.vpn.core.model.VPNLocation

@Serializable
data class NativeDelivery(val servers: List<Server> = emptyList()) {

    @Serializable
    data class Server(
        val id: String,
        val title: String,
        val city: String = "",
        val flag: String = "",
        val healthy: Boolean = true,
        @SerialName("ping_ms") val pingMs: Int? = null,
        val host: String,
        val port: Int,
    )

    fun toVPNConfig(): VPNConfig = VPNConfig(
        servers.map { VPNLocation(it.id, it.title, it.city, it.flag, it.healthy, it.pingMs, it.host, it.port) },
    )
}
