/*
 * The signed-in account as the backend's account route describes it.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Аккаунт пользователя; [plan] is null while no plan is active. */
@Serializable
data class UserProfile(
    @SerialName("user_id") val userId: String,
    val email: String,
    val plan: String? = null,
    @SerialName("active") val hasActiveSubscription: Boolean = false,
)
