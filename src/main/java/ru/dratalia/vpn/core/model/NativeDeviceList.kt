/*
 * The feed host's device list: how many devices are connected, the plan's limit and each device.
 */
package ru.dratalia.vpn.core.model

import kotlinx.serialization.Serializable

@Serializable
data class NativeDeviceList(
    val connected: Int,
    val limit: Int? = null,
    val devices: List<Device> = emptyList(),
) {
    /** [ref] identifies the device for unbind; [current] marks the device that asked. */
    @Serializable
    data class Device(val ref: String, val current: Boolean = false, val name: String? = null)
}
