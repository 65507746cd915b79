/*
 * The tunnel: a foreground VpnService that builds the tun interface, hands its descriptor and the
 * chosen server to the VPN core and reports Connecting, Connected, Error and Disconnected to the
 * app state through stateListener. It stops on ACTION_STOP (the app's disconnect, sign-out and
 * the notification's action) and when the system revokes the VPN.
 */
package ru.dratalia.vpn.core.tunnel

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.dratalia.vpn.core.R
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.net.ServiceNetwork

/**
 * Runs as a foreground VpnService driven only by start intents. A start with a host reports
 * Connecting, builds a tun interface that routes all IPv4 traffic with one DNS server, then hands
 * its descriptor to VpnCoreBridge.nativeStart. The ACTION_STOP intent, a missing host, a failed
 * start or a revoked VPN all go through shutdown, which stops the core, releases the tunnel and
 * reports to stateListener last.
 */
class VpnTunnelService : VpnService() {

    /**
     * Non-null exactly while the core runs on this descriptor; nativeStop is only called when it
     * is set.
     */
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val host = intent?.getStringExtra(EXTRA_HOST)
        // A START_STICKY restart delivers a null intent, so it lands here and reports Disconnected
        // instead of reconnecting.
        if (intent?.action == ACTION_STOP || host == null) {
            shutdown(VPNConnectionState.Disconnected)
            return START_NOT_STICKY
        }
        stateListener?.invoke(VPNConnectionState.Connecting)
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.vpn_notification_active)).build(),
        )
        startForeground(NOTIFICATION_ID, notification(R.string.vpn_notification_connecting))
        // Set before establishing so ServiceNetwork protects service sockets and enables its
        // default-route retry while the tunnel is up.
        ServiceNetwork.vpnService = this
        // A second start while running, such as a server change from selectLocation, stops the
        // core and closes the old descriptor before a new one is built.
        if (tun != null) VpnCoreBridge.nativeStop()
        tun?.close()
        // establish gives null when the VPN is not prepared; runCatching also turns a thrown
        // builder error into null, and either way the next check fails.
        tun = runCatching {
            Builder().setSession(intent.getStringExtra(EXTRA_TITLE) ?: host)
                .addAddress("10.8.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
                .establish()
        }.getOrNull()
        val fd = tun
        // The short-circuit skips nativeStart when the library is missing; any nonzero result
        // counts as failure, and a missing port extra arrives as 0.
        if (fd == null || !VpnCoreBridge.loaded || VpnCoreBridge.nativeStart(fd.fd, host, intent.getIntExtra(EXTRA_PORT, 0)) != 0) {
            shutdown(VPNConnectionState.Error("Не удалось запустить туннель"))
            return START_NOT_STICKY
        }
        // Reposts under the same ID, replacing the connecting text.
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification(R.string.vpn_notification_active))
        stateListener?.invoke(VPNConnectionState.Connected)
        return START_STICKY
    }

    private fun notification(text: Int) = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_qs_proon)
        .setContentTitle(getString(text))
        .setOngoing(true)
        .addAction(
            0,
            getString(R.string.vpn_notification_disconnect),
            PendingIntent.getService(
                this, 0, Intent(this, VpnTunnelService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .build()

    /**
     * The core stops before its descriptor closes, and the listener hears the state only after
     * everything is released.
     */
    private fun shutdown(report: VPNConnectionState) {
        if (tun != null) VpnCoreBridge.nativeStop()
        tun?.close()
        tun = null
        ServiceNetwork.vpnService = null
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        stopSelf()
        stateListener?.invoke(report)
    }

    override fun onRevoke() = shutdown(VPNConnectionState.Disconnected)

    override fun onDestroy() {
        // Skipped when shutdown already ran, which avoids a second report.
        if (tun != null) shutdown(VPNConnectionState.Disconnected)
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "ru.dratalia.vpn.core.tunnel.STOP"
        private const val EXTRA_HOST = "host"
        private const val EXTRA_PORT = "port"
        private const val EXTRA_TITLE = "title"
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 1

        /** Where the service reports its state; the app state sets it. */
        @Volatile
        var stateListener: ((VPNConnectionState) -> Unit)? = null

        fun start(context: Context, location: VPNLocation) {
            context.startService(
                Intent(context, VpnTunnelService::class.java)
                    .putExtra(EXTRA_HOST, location.host)
                    .putExtra(EXTRA_PORT, location.port)
                    .putExtra(EXTRA_TITLE, location.displayTitle),
            )
        }

        /**
         * Sent as a start intent so the stop goes through onStartCommand and shutdown reports
         * Disconnected.
         */
        fun stop(context: Context) {
            context.startService(Intent(context, VpnTunnelService::class.java).setAction(ACTION_STOP))
        }
    }
}
