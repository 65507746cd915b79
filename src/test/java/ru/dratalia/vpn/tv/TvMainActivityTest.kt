/*
 * Builds TvMainActivity under the TV host runner against the test backend. One test holds the
 * config reply with a latch, to see the splash before the login screen. The other signs in with
 * the backend's code, then refuses the system VPN consent and expects the error state.
 */
package ru.dratalia.vpn.tv

import android.app.Activity
import androidx.lifecycle.ViewModelProvider
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.dratalia.vpn.TestBackend
import ru.dratalia.vpn.TestBackend.Companion.await
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.stubs.TvHostRunner
import ru.dratalia.vpn.stubs.TvSystem

@RunWith(TvHostRunner::class)
class TvMainActivityTest {
    private val backend = TestBackend()

    @After
    fun close() = backend.close()

    @Test
    fun freshInstallShowsSplashThenLogin() {
        val configSent = CountDownLatch(1)
        // The reply blocks on the server thread until countDown, so the splash is still showing
        // when the lines are read.
        backend.overrides["/mobile/client/v1/config"] = { configSent.await(); TestBackend.json(200, "{}") }
        val activity = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        assertEquals(listOf("Vulpine", "Интернет работает\nБез лишних действий"), TvSystem.screenLines(activity))
        configSent.countDown()
        await { "Вход по почте" in TvSystem.screenLines(activity) }
    }

    @Test
    fun refusedVpnPermissionEndsInError() {
        val activity = Robolectric.buildActivity(TvMainActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[TvVpnViewModel::class.java]
        model.onEmailChange("a@b.ru")
        model.requestCode()
        await { model.login.value.codeSent }
        model.onCodeChange("123456")
        model.confirmCode()
        await { model.locations.value.isNotEmpty() }
        model.toggleVpn()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Cancelling the consent screen reaches onActivityResult as a refusal.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertEquals(VPNConnectionState.Error("Нет разрешения на VPN"), model.connectionState.value)
        // The screen still renders after the error.
        assertTrue(TvSystem.screenLines(activity).isNotEmpty())
    }
}
