/*
 * Launch options of the TV app, read from the launch intent before the view model exists: mock
 * (screenshot) mode and the sheet it shows.
 */
package ru.dratalia.vpn.tv

import android.content.Intent

object TvRuntime {
    var mock: Boolean = false
        private set
    var mockSheet: String? = null
        private set

    fun readFrom(intent: Intent) {
        mock = intent.getBooleanExtra("mock", false)
        mockSheet = intent.getStringExtra("mockSheet")
    }
}
