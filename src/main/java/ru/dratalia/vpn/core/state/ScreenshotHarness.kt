/*
 * Sample state for mock (screenshot) mode: each sheet name gives one screen filled with sample
 * data, with no network. Sheets: splash, login, no-subscription, home, connected, error.
 */
package ru.dratalia.vpn.core.state

import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation

/**
 * Turns a sheet name into the fields VpnAppState copies in its init: phase, user, connection
 * state, connected seconds and selected location. Any name not matched below falls to the
 * defaults: READY, SAMPLE_USER, Disconnected, zero seconds and no selection, which is also what
 * "home" gets.
 */
class ScreenshotHarness(val mockSheet: String) {
    val phase: AppPhase = if (mockSheet == "splash") AppPhase.SPLASH else AppPhase.READY

    val user: UserProfile? = when (mockSheet) {
        "splash", "login" -> null
        "no-subscription" -> SAMPLE_USER.copy(plan = null, hasActiveSubscription = false)
        else -> SAMPLE_USER
    }

    val connectionState: VPNConnectionState = when (mockSheet) {
        "connected" -> VPNConnectionState.Connected
        "error" -> VPNConnectionState.Error("Сервер не ответил")
        else -> VPNConnectionState.Disconnected
    }

    /**
     * 754 seconds is 12 min 34 s on the timer; VpnAppState shows it as a static value because no
     * timer job runs in harness mode.
     */
    val connectedSeconds: Int = if (mockSheet == "connected") 754 else 0

    /**
     * Index 1 is the healthy Frankfurt server with a 45 ms ping.
     */
    val selected: VPNLocation? = if (mockSheet == "connected") SAMPLE_LOCATIONS[1] else null

    companion object {
        val SAMPLE_USER = UserProfile(userId = "demo", email = "demo@example.com", plan = "Год", hasActiveSubscription = true)

        /**
         * The third entry is unhealthy and has no ping, so the picker shows the "— мс" text and a
         * server that toggleVpn skips.
         */
        val SAMPLE_LOCATIONS = listOf(
            VPNLocation("nl-1", "Нидерланды", "Амстердам", "🇳🇱", true, 38, "nl-1.invalid", 443),
            VPNLocation("de-1", "Германия", "Франкфурт", "🇩🇪", true, 45, "de-1.invalid", 443),
            VPNLocation("fi-1", "Финляндия", "Хельсинки", "🇫🇮", false, null, "fi-1.invalid", 443),
        )
    }
}
