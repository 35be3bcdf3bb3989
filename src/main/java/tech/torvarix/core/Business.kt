/*
 * Business record decoded from JSON; the tax_pin key maps to taxPin.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from the JSON still decode.
 */
@Serializable
data class Business(
    val id: Long = 0,
    val name: String = "",
    @SerialName("tax_pin") val taxPin: String = "",
    val mode: String = "",
)
