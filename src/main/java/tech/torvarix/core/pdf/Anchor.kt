package tech.torvarix.core.pdf

/**
 * A pattern located for one [Role]. [takeLast] chooses the last of several matches
 * rather than the first.
 */
data class Anchor(
    val role: Role,
    val pattern: Regex,
    val takeLast: Boolean = true,
)
