/*
 * Serializable item whose price and tax code map to snake_case keys; the last three fields default
 * when absent.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Item(
    val id: Long,
    val name: String,
    @SerialName("unit_price") val unitPrice: String,
    @SerialName("tax_type_code") val taxTypeCode: String = "",
    val sellable: Boolean = false,
    val status: String = "",
)
