/*
 * Input sale line that refers to an item by id; all three keys are required when decoding.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SaleLineIn(@SerialName("item_id") val itemId: Long, val quantity: String, @SerialName("unit_price") val unitPrice: String)
