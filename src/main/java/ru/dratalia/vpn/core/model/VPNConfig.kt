/*
 * What native delivery resolves a token into: the servers the account may use.
 */
package ru.dratalia.vpn.core.model

data class VPNConfig(val locations: List<VPNLocation>)
