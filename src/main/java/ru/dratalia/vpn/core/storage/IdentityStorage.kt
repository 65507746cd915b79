/*
 * Keeps the device identity and the session in SharedPreferences: the hwid (made once), the
 * session token, the account's e-mail and the chosen location.
 */
package ru.dratalia.vpn.core.storage

import android.content.Context
import java.util.UUID

class IdentityStorage(context: Context) {
    private val prefs = context.getSharedPreferences("vulpine_identity", Context.MODE_PRIVATE)

    /** A random UUID made on first use; it matches the hwid pattern of NativeDevicesPolicy. */
    val hwid: String
        get() = prefs.getString("hwid", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("hwid", it).apply() }

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var email: String?
        get() = prefs.getString("email", null)
        set(value) = prefs.edit().putString("email", value).apply()

    var locationId: String?
        get() = prefs.getString("location", null)
        set(value) = prefs.edit().putString("location", value).apply()

    /** Forgets the session; the hwid stays. */
    fun clearSession() {
        prefs.edit().remove("token").remove("email").remove("location").apply()
    }
}
