/*
 * One VPN server as the picker lists it and as the tunnel reaches it.
 */
package ru.dratalia.vpn.core.model

data class VPNLocation(
    val id: String,
    val displayTitle: String,
    val city: String,
    val flag: String,
    val isHealthy: Boolean,
    /** Round trip in milliseconds, null when unknown. */
    val pingMs: Int?,
    val host: String,
    val port: Int,
)
