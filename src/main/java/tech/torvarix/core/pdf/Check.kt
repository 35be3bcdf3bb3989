package tech.torvarix.core.pdf

/** One cross-check: what it expected, what the PDF states, whether they agree. */
data class Check(val name: String, val expected: String, val found: String, val holds: Boolean)
