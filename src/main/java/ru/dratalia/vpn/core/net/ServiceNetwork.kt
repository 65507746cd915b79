/*
 * Keeps the app's own service calls off its tunnel. Sockets come from a factory that asks the
 * running VPN service to protect them, names resolve with the system resolver, and a call that
 * could not connect through the protected socket is tried once more on the default route.
 * bypassTunnelForService applies all of this to a client builder and installs the host-fallback
 * interceptor of Endpoints.
 */
package ru.dratalia.vpn.core.net

import android.net.VpnService
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object ServiceNetwork {

    /** The running tunnel service, set while it runs; null means there is no tunnel to avoid. */
    @Volatile
    var vpnService: VpnService? = null

    val serviceDns: Dns = Dns.SYSTEM

    /** Plain sockets, each protected from the tunnel while one runs. */
    val serviceSocketFactory: SocketFactory = object : SocketFactory() {
        private fun protect(s: Socket): Socket = s.also { vpnService?.protect(it) }
        override fun createSocket(): Socket = protect(Socket())
        override fun createSocket(host: String, port: Int): Socket =
            createSocket().apply { connect(InetSocketAddress(host, port)) }
        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
            protect(Socket(host, port, localHost, localPort))
        override fun createSocket(host: InetAddress, port: Int): Socket =
            createSocket().apply { connect(InetSocketAddress(host, port)) }
        override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
            protect(Socket(address, port, localAddress, localPort))
    }

    /** Client on the default route, for the calls the bypass could not connect. */
    private val defaultRoute: OkHttpClient by lazy {
        OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()
    }

    /** While a tunnel runs, a connect-stage failure is retried once on the default route. */
    val fallbackInterceptor = Interceptor { chain ->
        try {
            chain.proceed(chain.request())
        } catch (e: IOException) {
            if (vpnService == null || !Endpoints.isConnectStage(e)) throw e
            defaultRoute.newCall(chain.request()).execute()
        }
    }

    /** Applies the resolver, the protected sockets, the host fallback and the route fallback. */
    fun bypassTunnelForService(builder: OkHttpClient.Builder): OkHttpClient.Builder = builder
        .dns(serviceDns)
        .socketFactory(serviceSocketFactory)
        .addInterceptor(Endpoints.interceptor)
        .addInterceptor(fallbackInterceptor)
}
