/*
 * The application: identifies the client and loads the stored host list before anything calls out.
 */
package ru.dratalia.vpn.tv

import android.app.Application
import ru.dratalia.vpn.core.api.ClientMeta
import ru.dratalia.vpn.core.net.Endpoints

class TvApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ClientMeta.init(this)
        Endpoints.init(this)
    }
}
