/*
 * Holds id and email, both required in JSON, plus optional roles and business id.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Me(
    val id: Long,
    val email: String,
    val roles: List<String> = emptyList(),
    @SerialName("business_id") val businessId: Long = 0,
)
