package tech.torvarix.core

import kotlin.text.Regex

/**
 * Lightweight email validation (not RFC-complete); the input is trimmed
 * before matching.
 */
object EmailAddress {
    const val PROBLEM = "Enter a valid email, e.g. name@company.co.ke."

    private val re = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$")

    fun isValid(s: String): Boolean = re.matches(s.trim())
}
