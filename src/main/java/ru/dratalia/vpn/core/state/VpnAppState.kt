/*
 * The app's shared state and the actions on it. At start it loads the app config while the splash
 * shows and checks a stored session with the backend; sign-in by e-mail code stores the session
 * and the account. refreshSubscription reloads the account and, for an active plan, the server
 * list through native delivery. The tunnel runs in VpnTunnelService after the VPN permission gate
 * agreed; its state comes back through onTunnelState, which also drives the connected timer. In
 * mock mode nothing goes to the network or the service: a ScreenshotHarness fills the state and
 * toggleVpn switches the states itself.
 */
package ru.dratalia.vpn.core.state

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import ru.dratalia.vpn.core.api.ClientApi
import ru.dratalia.vpn.core.api.NativeSubscription
import ru.dratalia.vpn.core.model.AppConfig
import ru.dratalia.vpn.core.model.AppPhase
import ru.dratalia.vpn.core.model.UserProfile
import ru.dratalia.vpn.core.model.VPNConnectionState
import ru.dratalia.vpn.core.model.VPNLocation
import ru.dratalia.vpn.core.storage.IdentityStorage
import ru.dratalia.vpn.core.tunnel.VpnCoreBridge
import ru.dratalia.vpn.core.tunnel.VpnPermissionGate
import ru.dratalia.vpn.core.tunnel.VpnTunnelService

/**
 * [loadSubscriptionOnSignIn]: reload the subscription right after a sign-in or restore; a host
 * whose screen reloads it on each new user (the TV) passes false.
 */
class VpnAppState(
    private val appContext: Context,
    private val storage: IdentityStorage,
    private val mock: Boolean,
    screenshotHarness: ScreenshotHarness?,
    private val loadSubscriptionOnSignIn: Boolean,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _phase = MutableStateFlow(AppPhase.SPLASH)
    val phase: StateFlow<AppPhase> = _phase.asStateFlow()
    private val _connectionState = MutableStateFlow<VPNConnectionState>(VPNConnectionState.Disconnected)
    val connectionState: StateFlow<VPNConnectionState> = _connectionState.asStateFlow()
    private val _user = MutableStateFlow<UserProfile?>(null)
    val user: StateFlow<UserProfile?> = _user.asStateFlow()
    private val _accountRestoring = MutableStateFlow(false)
    val accountRestoring: StateFlow<Boolean> = _accountRestoring.asStateFlow()
    private val _appConfig = MutableStateFlow<AppConfig?>(null)
    val appConfig: StateFlow<AppConfig?> = _appConfig.asStateFlow()
    private val _locations = MutableStateFlow<List<VPNLocation>>(emptyList())
    val locations: StateFlow<List<VPNLocation>> = _locations.asStateFlow()
    private val _selectedLocation = MutableStateFlow<VPNLocation?>(null)
    val selectedLocation: StateFlow<VPNLocation?> = _selectedLocation.asStateFlow()
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()
    private val _connectedSeconds = MutableStateFlow(0)
    val connectedSeconds: StateFlow<Int> = _connectedSeconds.asStateFlow()
    private val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    val hasActiveDrataLiaSubscription: Boolean get() = _user.value?.hasActiveSubscription == true
    val accountEmail: String? get() = _user.value?.email ?: storage.email

    private var permissionGate: VpnPermissionGate? = null
    private var timer: Job? = null
    private var toastJob: Job? = null

    init {
        if (screenshotHarness != null) {
            _phase.value = screenshotHarness.phase
            _user.value = screenshotHarness.user
            _locations.value = ScreenshotHarness.SAMPLE_LOCATIONS
            _selectedLocation.value = screenshotHarness.selected
            _connectionState.value = screenshotHarness.connectionState
            _connectedSeconds.value = screenshotHarness.connectedSeconds
        } else if (mock) {
            _phase.value = AppPhase.READY
        } else {
            VpnTunnelService.stateListener = ::onTunnelState
            scope.launch {
                _appConfig.value = withTimeoutOrNull(5_000) { runCatching { ClientApi.config() }.getOrNull() }
                _phase.value = AppPhase.READY
            }
            restoreSession()
        }
    }

    /** Whether the VPN core's native library loaded. */
    fun isRealCoreAvailable(): Boolean = VpnCoreBridge.loaded

    fun attachVpnPermission(gate: VpnPermissionGate) {
        permissionGate = gate
    }

    /** Checks a stored session with the backend while the splash shows; a refused one signs out. */
    private fun restoreSession() {
        val token = storage.token ?: return
        if (_accountRestoring.value) return
        _accountRestoring.value = true
        scope.launch {
            if (loadAccount(token) && loadSubscriptionOnSignIn) refreshSubscription()
            _accountRestoring.value = false
        }
    }

    /** Runs a backend call; a failure goes to lastError and gives null, and a refused session signs out. */
    private suspend fun <T> reported(call: suspend () -> T): T? = try {
        call()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (e is ClientApi.ApiException && e.code == 401) {
            logout()
            toast("Сессия завершена, войдите снова")
        }
        _lastError.value = if (e is ClientApi.ApiException) e.message.orEmpty() else "Нет связи с сервером"
        null
    }

    /** False when the account could not be read. */
    private suspend fun loadAccount(token: String): Boolean {
        val profile = reported { ClientApi.account(token) } ?: return false
        storage.email = profile.email
        _user.value = profile
        return true
    }

    /** Reloads the account, then the server list for an active plan. */
    suspend fun refreshSubscription() {
        if (mock) return
        val token = storage.token ?: return
        if (!loadAccount(token)) return
        if (!hasActiveDrataLiaSubscription) {
            _locations.value = emptyList()
            return
        }
        val locations = reported { NativeSubscription.config(token) }?.locations ?: return
        _locations.value = locations
        _selectedLocation.value = locations.firstOrNull { it.id == storage.locationId }
    }

    suspend fun requestEmailCode(email: String): Boolean =
        mock || reported { ClientApi.requestCode(email.trim()) } != null

    suspend fun confirmEmailCode(email: String, code: String): Boolean {
        if (mock) {
            _user.value = ScreenshotHarness.SAMPLE_USER.copy(email = email)
            _locations.value = ScreenshotHarness.SAMPLE_LOCATIONS
            return true
        }
        val session = reported { ClientApi.confirmCode(email.trim(), code, storage.hwid) } ?: return false
        storage.token = session.token
        storage.email = session.account.email
        _lastError.value = null
        _user.value = session.account
        if (loadSubscriptionOnSignIn) refreshSubscription()
        return true
    }

    /** Connects to the selected server (the first healthy one when none is chosen), or disconnects. */
    fun toggleVpn() {
        val state = _connectionState.value
        if (state is VPNConnectionState.Connected || state is VPNConnectionState.Connecting) {
            if (mock) onTunnelState(VPNConnectionState.Disconnected) else VpnTunnelService.stop(appContext)
            return
        }
        val location = _selectedLocation.value ?: _locations.value.firstOrNull { it.isHealthy }
        if (location == null) {
            onTunnelState(VPNConnectionState.Error("Нет доступных серверов"))
            return
        }
        if (mock) {
            onTunnelState(VPNConnectionState.Connected)
            return
        }
        val gate = permissionGate ?: return onTunnelState(VPNConnectionState.Error("Нет разрешения на VPN"))
        onTunnelState(VPNConnectionState.Connecting)
        gate.requestVpnPermission { granted ->
            if (granted) VpnTunnelService.start(appContext, location)
            else onTunnelState(VPNConnectionState.Error("Нет разрешения на VPN"))
        }
    }

    /** The tunnel's reports; the timer counts while connected. */
    private fun onTunnelState(state: VPNConnectionState) {
        if (state == _connectionState.value) return
        _connectionState.value = state
        timer?.cancel()
        _connectedSeconds.value = 0
        if (state is VPNConnectionState.Connected) {
            timer = scope.launch {
                while (true) {
                    delay(1_000)
                    _connectedSeconds.value += 1
                }
            }
        }
    }

    /** Chooses a server and keeps it; a running tunnel moves to it. */
    fun selectLocation(location: VPNLocation) {
        _selectedLocation.value = location
        storage.locationId = location.id
        val state = _connectionState.value
        if (!mock && (state is VPNConnectionState.Connected || state is VPNConnectionState.Connecting)) {
            VpnTunnelService.start(appContext, location)
        }
    }

    /** Stops the tunnel and forgets the session. */
    fun logout() {
        if (mock) onTunnelState(VPNConnectionState.Disconnected) else VpnTunnelService.stop(appContext)
        storage.clearSession()
        _user.value = null
        _locations.value = emptyList()
        _selectedLocation.value = null
    }

    /** Back from the background: re-check what may have changed meanwhile. */
    fun onForeground() {
        if (mock) return
        if (_user.value == null) restoreSession() else scope.launch { refreshSubscription() }
    }

    /** A payment return link (`vulpine://payment...`): reload the subscription and tell the result. */
    fun handlePaymentDeepLink(url: String) {
        val uri = Uri.parse(url)
        if (uri.scheme != "vulpine" || uri.host != "payment") return
        scope.launch {
            refreshSubscription()
            toast(if (hasActiveDrataLiaSubscription) "Оплата получена, подписка активна" else "Оплата пока не подтверждена")
        }
    }

    private fun toast(text: String) {
        _toastMessage.value = text
        toastJob?.cancel()
        toastJob = scope.launch {
            delay(4_000)
            _toastMessage.value = null
        }
    }
}
