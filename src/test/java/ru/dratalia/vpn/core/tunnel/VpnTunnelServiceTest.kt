/*
 * Runs a connect and disconnect through TvVpnViewModel with a stored token. Locations load from
 * the test backend and consent is granted at once. The checks cover the state, the tunnel address
 * given to the VpnService builder, the status notification and the timer.
 */
package ru.dratalia.vpn.core.tunnel

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.dratalia.vpn.TestBackend
import ru.dratalia.vpn.TestBackend.Companion.await
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.stubs.ShadowVpnServiceBuilder
import ru.dratalia.vpn.stubs.TvHostRunner
import ru.dratalia.vpn.stubs.TvSystem
import ru.dratalia.vpn.tv.TvVpnViewModel

@RunWith(TvHostRunner::class)
class VpnTunnelServiceTest {
    private val backend = TestBackend()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() = backend.close()

    @Test
    fun connectThenDisconnect() {
        IdentityStorage(app).token = "t1"
        val model = TvVpnViewModel(app)
        model.refreshLocations()
        await { model.locations.value.isNotEmpty() }
        // This gate answers true at once, so no consent screen is involved.
        model.attachVpnPermission { it(true) }
        model.toggleVpn()
        TvSystem.startServices()
        assertEquals(VPNConnectionState.Connected, model.connectionState.value)
        assertEquals(listOf("10.8.0.2/32"), ShadowVpnServiceBuilder.last?.addresses)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("VPN подключён", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
        // Three seconds of main-looper time make the timer read 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(3, model.connectedSeconds.value)

        model.toggleVpn()
        TvSystem.startServices()
        assertEquals(VPNConnectionState.Disconnected, model.connectionState.value)
        // Disconnecting also removes the notification.
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
