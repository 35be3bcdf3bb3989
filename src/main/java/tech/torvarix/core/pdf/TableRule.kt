/*
 * Serializable rule that pairs a table header with the x-coordinate read from the "name_ends_at"
 * key.
 */
package tech.torvarix.core.pdf

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TableRule(
    val header: String,
    @SerialName("name_ends_at") val nameEndsAt: Float,
)
