/*
 * State of the tunnel as the screens show it.
 */
package ru.dratalia.vpn.core.model

sealed class VPNConnectionState {
    data object Disconnected : VPNConnectionState()
    data object Connecting : VPNConnectionState()
    data object Connected : VPNConnectionState()
    data class Error(val message: String) : VPNConnectionState()
}
