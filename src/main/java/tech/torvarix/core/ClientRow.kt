package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A client (tenant) entry. */
@Serializable
data class ClientRow(
    @SerialName("tenant_id") val tenantId: Long,
    val name: String,
    @SerialName("tax_pin") val taxPin: String = "",
    val mode: String = "",
)
