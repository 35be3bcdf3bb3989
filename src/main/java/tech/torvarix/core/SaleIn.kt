/*
 * Serializable inbound sale request with snake_case JSON keys and a list of SaleLineIn items.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The customer fields default to null; the other properties have no default, so they must appear
 * when decoding.
 */
@Serializable
data class SaleIn(
    @SerialName("trader_invoice_number") val traderInvoiceNumber: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("sale_date") val saleDate: String,
    @SerialName("customer_name") val customerName: String? = null,
    @SerialName("customer_tin") val customerTin: String? = null,
    val lines: List<SaleLineIn>,
)
