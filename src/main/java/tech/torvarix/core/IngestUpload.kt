package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One ingest upload with its status and findings. saleId is serialized as
 * "sale_id" and stays null when no sale is linked.
 */
@Serializable
data class IngestUpload(
    val id: Long = 0,
    val status: String = "",
    val filename: String = "",
    @SerialName("sale_id") val saleId: Long? = null,
    val findings: List<IngestFinding> = emptyList(),
)
