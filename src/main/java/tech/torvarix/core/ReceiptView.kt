/*
 * Serializable receipt payload pairing a Sale with a signing flag and a QR target string.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptView(
    val signed: Boolean = false,
    @SerialName("qr_target") val qrTarget: String = "",
    val sale: Sale,
)
