/*
 * The ping text of a server in the picker.
 */
package ru.dratalia.vpn.tv

import ru.dratalia.vpn.core.model.VPNLocation

fun locationPing(location: VPNLocation): String = location.pingMs?.let { "$it мс" } ?: "— мс"
