/*
 * The host's side of the VPN consent: the TV activity asks VpnService.prepare and, when needed,
 * shows the system consent screen, then reports the answer.
 */
package ru.dratalia.vpn.core.tunnel

fun interface VpnPermissionGate {
    /** Calls [onResult] with true once the app may start a VPN. */
    fun requestVpnPermission(onResult: (Boolean) -> Unit)
}
