/*
 * Serializable sale line whose quantity and prices are carried as strings, not numbers.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when keys are missing.
 */
@Serializable
data class SaleLine(
    val id: Long = 0,
    val name: String = "",
    val quantity: String = "",
    @SerialName("unit_price") val unitPrice: String = "",
    @SerialName("line_total") val lineTotal: String = "",
)
