/*
 * Holds a business record with its vault keys, read from JSON.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent fields decode.
 */
@Serializable
data class KeyBusiness(
    @SerialName("business_id") val businessId: Long = 0,
    val name: String = "",
    @SerialName("tax_pin") val taxPin: String = "",
    val mode: String = "",
    val keys: List<VaultKey>? = null,
)
