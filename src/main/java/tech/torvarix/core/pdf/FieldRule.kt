package tech.torvarix.core.pdf

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A read rule for one [role]: the line matching [anchor], and whether to take its last value. */
@Serializable
data class FieldRule(
    val role: String,
    val anchor: String = "",
    @SerialName("take_last") val takeLast: Boolean = true,
    val typed: String? = null,
)
