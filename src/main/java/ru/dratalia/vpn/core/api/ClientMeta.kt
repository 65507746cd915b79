/*
 * Collects the platform, app version, OS version and a device label and type once, when the object
 * is first used, from Build fields and the package manager. Every value except appVersion is fixed
 * from then on. appVersion starts at a built-in default, and only init replaces it, so anything
 * read before init gets the default.
 */
package ru.dratalia.vpn.core.api

import android.content.Context
import android.os.Build

/**
 * Client identification sent with subscription/device-management calls so the panel can attribute the
 * request to the actual end-device. Call [init] once before any network call uses these values.
 */
object ClientMeta {
    const val PLATFORM = "android"

    /**
     * Volatile so that a version written by init on one thread is seen by network calls that read
     * it on another thread.
     */
    @Volatile
    var appVersion: String = "1.2.8"
        private set

    val osVersion: String = Build.VERSION.RELEASE ?: ""

    val manufacturer: String = (Build.MANUFACTURER ?: "").trim()

    /** Human-readable device model, e.g. "Google Pixel 6", "Samsung SM-S9280", "Xiaomi Mi TV". */
    val model: String = friendlyModel()

    val deviceName: String get() = model

    /** One of `"tv"`, `"tablet"` or `"mobile"`. */
    val deviceType: String = when {
        // The TV check runs first, so a build whose fields match both the TV test and the tablet
        // test is reported as "tv".
        isTelevision() -> "tv"
        isTabletHeuristic() -> "tablet"
        else -> "mobile"
    }

    /** Call once from `Application.onCreate`. Reads the real `versionName`; a missing or blank one keeps the default. */
    fun init(context: Context) {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()?.takeIf { it.isNotBlank() }?.let { appVersion = it }
    }

    private fun friendlyModel(): String {
        val model = (Build.MODEL ?: "Android").trim()
        // This reads the manufacturer property, which is declared above model and so is already
        // set here. A model that already names its maker, such as "Samsung Galaxy" with "samsung",
        // is returned unchanged.
        if (manufacturer.isBlank() || model.contains(manufacturer, ignoreCase = true)) return model
        // Otherwise the maker is prefixed with its first letter capitalized: "samsung" and
        // "SM-S9280" give "Samsung SM-S9280".
        return "${manufacturer.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }} $model".trim()
    }

    private fun isTelevision(): Boolean = runCatching {
        (Build.MODEL?.contains("TV", ignoreCase = true) == true)
            || (Build.DEVICE?.contains("tv", ignoreCase = true) == true)
            || (Build.PRODUCT?.contains("tv", ignoreCase = true) == true)
    }.getOrDefault(false)

    private fun isTabletHeuristic(): Boolean {
        val haystack = listOf(Build.DEVICE, Build.PRODUCT, Build.MODEL)
            .mapNotNull { it?.lowercase() }
            .joinToString(" ")
        return haystack.contains("tablet") || haystack.contains("pad")
    }
}
