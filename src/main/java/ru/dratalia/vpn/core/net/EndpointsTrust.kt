/*
 * Holds the built-in EC verification keys and the https sources from which the signed host list is
 * fetched.
 */
package ru.dratalia.vpn.core.net

import java.security.PublicKey

/**
 * Доверенные ключи и источники списка хостов. Зашиты в клиент.
 */
object EndpointsTrust {
    // SPKI, base64.
    private val SPKI = listOf(
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEFbjKyksWt7Z6GjZHxrUCvJ4tayAycooqJa65Rb6cv6P5I0kxE3DOWOZ3rc6wTL3Kr/7oESaDfPCb1DVdNnSExw==",
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEkYYl8tk5x/HDHVSg99Aa52HS7lPso7lNAjUZOgfMJ0bCN73ZZWnTPx0NRuss6bhkKP4yq8kQnWquOzNxwJme5g==",
    )
    /**
     * Decoded on first access, so a malformed constant surfaces as an exception at that point.
     */
    val keys: List<PublicKey> by lazy { SPKI.map(EndpointList::publicKey) }

    // Источник подписанного списка хостов.
    val LIST_URLS = listOf(
        "https://raw.githubusercontent.com/example-owner/endpoint-assets/main/v1/e.json",
    )
}
