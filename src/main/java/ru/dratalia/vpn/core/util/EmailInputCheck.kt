/*
 * Live hints for the e-mail field: spaces, then a missing @. A blank field has no problem.
 */
package ru.dratalia.vpn.core.util

enum class EmailInputProblem { HAS_SPACES, MISSING_AT }

object EmailInputCheck {
    fun problem(email: String): EmailInputProblem? = when {
        email.isBlank() -> null
        email.any { it.isWhitespace() } -> EmailInputProblem.HAS_SPACES
        '@' !in email -> EmailInputProblem.MISSING_AT
        else -> null
    }
}
