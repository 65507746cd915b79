/*
 * Drives the TV sign-in by e-mail and one-time code and exposes the shared VPN app state to the
 * screen. Most properties and actions forward directly to a single VpnAppState built here. Sign-in
 * progress lives in its own login flow. requestCode must succeed and set codeSent before
 * confirmCode is allowed. A busy flag blocks edits and repeat requests while either coroutine
 * runs. A successful confirm or a logout resets the form to its defaults.
 */
package ru.dratalia.vpn.tv

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.dratalia.vpn.core.model.AppConfig
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.state.ScreenshotHarness
import ru.dratalia.vpn.core.state.VpnAppState
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.tunnel.VpnPermissionGate
import ru.dratalia.vpn.core.util.EmailInputCheck
import ru.dratalia.vpn.core.util.EmailInputProblem

/**
 * TV: авторизация по e-mail + код.
 */
class TvVpnViewModel(app: Application) : AndroidViewModel(app) {

    private val storage = IdentityStorage(app.applicationContext)
    /**
     * A ScreenshotHarness is passed only when TvRuntime.mock is true and a mockSheet exists;
     * otherwise null goes in.
     */
    private val appState = VpnAppState(
        appContext = app.applicationContext,
        storage = storage,
        mock = TvRuntime.mock,
        screenshotHarness = TvRuntime.mockSheet?.takeIf { TvRuntime.mock }?.let { sheet ->
            ScreenshotHarness(mockSheet = sheet)
        },
        false,
    )

    private val _login = MutableStateFlow(TvLoginUiState())
    val login: StateFlow<TvLoginUiState> = _login.asStateFlow()

    // Прокси на VpnAppState.
    val phase: StateFlow<AppPhase> = appState.phase
    val connectionState: StateFlow<VPNConnectionState> = appState.connectionState
    val user: StateFlow<UserProfile?> = appState.user
    val accountRestoring: StateFlow<Boolean> = appState.accountRestoring
    val appConfig: StateFlow<AppConfig?> = appState.appConfig
    val locations: StateFlow<List<VPNLocation>> = appState.locations
    val selectedLocation: StateFlow<VPNLocation?> = appState.selectedLocation
    val toastMessage: StateFlow<String?> = appState.toastMessage
    val connectedSeconds: StateFlow<Int> = appState.connectedSeconds

    val hasActiveSubscription: Boolean get() = appState.hasActiveDrataLiaSubscription
    val accountEmail: String? get() = appState.accountEmail

    /**
     * In mock mode the core check is skipped and true is returned.
     */
    fun isRealCoreAvailable(): Boolean = TvRuntime.mock || appState.isRealCoreAvailable()

    fun attachVpnPermission(gate: VpnPermissionGate) = appState.attachVpnPermission(gate)

    fun toggleVpn() = appState.toggleVpn()
    fun onForeground() = appState.onForeground()
    fun selectLocation(location: VPNLocation) = appState.selectLocation(location)
    fun refreshLocations() {
        // refreshSubscription suspends, so it runs in viewModelScope and is cancelled together
        // with the view model.
        viewModelScope.launch { appState.refreshSubscription() }
    }
    fun logout() {
        appState.logout()
        // Clears email, code, codeSent and error so the next sign-in starts from an empty form.
        _login.value = TvLoginUiState()
    }

    // ---- вход ----

    fun onEmailChange(value: String) {
        val s = _login.value
        // After a code is sent the address is frozen, and only changeEmail can unlock it.
        if (s.busy || s.codeSent) return
        // Each keystroke caps the input at 254 characters and clears any earlier error.
        _login.value = s.copy(email = value.take(254), error = null)
    }

    fun onCodeChange(value: String) {
        val s = _login.value
        if (s.busy) return
        // Non-digits are dropped and the first six kept, so "12a34-567" becomes "123456".
        _login.value = s.copy(code = value.filter { it.isDigit() }.take(6), error = null)
    }

    fun emailProblemText(email: String): String? = when (EmailInputCheck.problem(email)) {
        EmailInputProblem.HAS_SPACES -> "В адресе почты не должно быть пробелов."
        EmailInputProblem.MISSING_AT -> "В адресе почты не хватает «@»."
        null -> null
    }

    /**
     * Besides the busy and codeSent gates, the address must contain '@' and pass EmailInputCheck
     * with no problem.
     */
    fun canRequestCode(s: TvLoginUiState = _login.value): Boolean =
        !s.busy && !s.codeSent && s.email.contains('@') && EmailInputCheck.problem(s.email) == null

    fun canConfirm(s: TvLoginUiState = _login.value): Boolean =
        !s.busy && s.codeSent && s.code.length == 6

    fun requestCode() {
        val s = _login.value
        if (!canRequestCode(s)) return
        // Setting busy before launching makes a second press return early at canRequestCode.
        _login.value = s.copy(busy = true, error = null)
        viewModelScope.launch {
            val ok = appState.requestEmailCode(s.email)
            // The update is merged into the current value rather than s. If sending fails, the
            // error comes from appState.lastError, or a fixed fallback text when that is null.
            _login.value = _login.value.copy(
                codeSent = ok,
                busy = false,
                error = if (ok) null else appState.lastError.value ?: "Не удалось отправить код",
            )
        }
    }

    fun confirmCode() {
        val s = _login.value
        if (!canConfirm(s)) return
        _login.value = s.copy(busy = true, error = null)
        viewModelScope.launch {
            val ok = appState.confirmEmailCode(s.email, s.code)
            // On success the whole form is reset. On failure busy is cleared and the entered code
            // is kept so it can be retried.
            _login.value = if (ok) {
                TvLoginUiState()
            } else {
                _login.value.copy(busy = false, error = appState.lastError.value ?: "Не удалось войти")
            }
        }
    }

    fun changeEmail() {
        val s = _login.value
        if (s.busy) return
        // Keeps the email for editing. Clearing codeSent re-enables onEmailChange and
        // canRequestCode.
        _login.value = s.copy(code = "", codeSent = false, error = null)
    }

    /** Передаёт deep link оплаты в VpnAppState. */
    fun handlePaymentDeepLink(url: String) {
        appState.handlePaymentDeepLink(url)
    }
}
