/*
 * Holds one sale in the offline queue: its captured payload and total, its QueueState and attempt
 * count, and nullable server id, signature, error and receipt fields.
 */
package tech.torvarix.core

/**
 * ReceiptPoller.pollUntilSigned returns null at once when serverId is null; otherwise its
 * successful polls write qrTarget, internalData and invoiceNumber back through LocalStore.
 */
data class QueuedSale(
    val localId: Long,
    val traderInvoiceNumber: String,
    val payload: String,
    val total: String,
    val capturedAt: String,
    val state: QueueState,
    val attempts: Int,
    val serverId: Long?,
    val signature: String?,
    val lastError: String?,
    val offlineUrl: String,
    val qrTarget: String?,
    val internalData: String?,
    val invoiceNumber: Long?,
)
