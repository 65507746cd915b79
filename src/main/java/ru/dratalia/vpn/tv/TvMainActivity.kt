/*
 * The TV activity: reads the launch options, shows DrataLiaTvRoot, asks the VPN consent for the
 * app state (VpnService.prepare, then the system screen) and hands payment return links on.
 */
package ru.dratalia.vpn.tv

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import ru.dratalia.vpn.core.tunnel.VpnPermissionGate

/**
 * Acts as the VPN consent gate its view model calls, so the system consent screen is started from
 * this activity and answers in onActivityResult.
 */
class TvMainActivity : ComponentActivity(), VpnPermissionGate {

    private lateinit var viewModel: TvVpnViewModel
    /**
     * Holds the callback of the consent request now on screen; it is cleared once its result comes
     * back.
     */
    private var pendingPermission: ((Boolean) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TvRuntime.readFrom(intent)
        viewModel = ViewModelProvider(this)[TvVpnViewModel::class.java]
        viewModel.attachVpnPermission(this)
        setContent { DrataLiaTvRoot(viewModel) { url -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
        // A link that launched the activity is handled here; links sent to a running activity
        // arrive through onNewIntent.
        handleLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleLink(intent)
    }

    override fun onResume() {
        super.onResume()
        viewModel.onForeground()
    }

    private fun handleLink(intent: Intent) {
        if (intent.action == Intent.ACTION_VIEW) intent.dataString?.let(viewModel::handlePaymentDeepLink)
    }

    override fun requestVpnPermission(onResult: (Boolean) -> Unit) {
        // prepare gives null when consent is already held, so the callback gets true at once;
        // otherwise it gives the consent intent to start.
        val consent = VpnService.prepare(this) ?: return onResult(true)
        pendingPermission = onResult
        @Suppress("DEPRECATION")
        startActivityForResult(consent, REQUEST_VPN)
    }

    @Deprecated("The consent screen answers here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_VPN) {
            // Only RESULT_OK counts as allowed, so cancelling the screen reports false.
            pendingPermission?.invoke(resultCode == RESULT_OK)
            pendingPermission = null
        }
    }

    private companion object {
        const val REQUEST_VPN = 1
    }
}
