/*
 * The sign-in form: the e-mail, the code, whether a code was sent, a request in flight, the error.
 */
package ru.dratalia.vpn.tv

data class TvLoginUiState(
    val email: String = "",
    val code: String = "",
    val codeSent: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
)
