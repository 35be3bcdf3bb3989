package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire DTO for a sale. Field names are snake_case to match the server's JSON.
 */
@Serializable
data class Sale(
    val id: Long,
    @SerialName("trader_invoice_number") val traderInvoiceNumber: String,
    val status: String,
    @SerialName("total_amount") val totalAmount: String,
    @SerialName("taxable_amount") val taxableAmount: String? = null,
    @SerialName("tax_amount") val taxAmount: String? = null,
    @SerialName("receipt_signature") val receiptSignature: String? = null,
    @SerialName("internal_data") val internalData: String? = null,
    @SerialName("torvarix_url") val torvarixUrl: String? = null,
    @SerialName("offline_url") val offlineUrl: String = "",
    @SerialName("invoice_number") val invoiceNumber: Long? = null,
    @SerialName("receipt_number") val receiptNumber: Long? = null,
    @SerialName("scu_id") val scuId: String? = null,
    val lines: List<SaleLine> = emptyList(),
)
