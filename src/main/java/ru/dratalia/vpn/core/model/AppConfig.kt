/*
 * Remote app configuration that the backend serves at start; the splash shows its slogan.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.Serializable

/** Настройки приложения с сервера. */
@Serializable
data class AppConfig(val slogan: String)
