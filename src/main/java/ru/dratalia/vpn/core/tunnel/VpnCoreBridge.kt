/*
 * JNI bridge to the VPN core, the native packet engine that moves the tun device's packets to a
 * server. loaded tells whether its library could be loaded at all.
 */
package ru.dratalia.vpn.core.tunnel

object VpnCoreBridge {
    val loaded: Boolean = runCatching { System.loadLibrary("vulpinecore") }.isSuccess

    /** Starts the engine on the tun device [tunFd] towards [host]:[port]; 0 on success. */
    external fun nativeStart(tunFd: Int, host: String, port: Int): Int

    external fun nativeStop()
}
