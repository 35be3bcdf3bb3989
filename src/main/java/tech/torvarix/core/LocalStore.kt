package tech.torvarix.core

/**
 * The device-local queue of sales and their receipt data.
 */
interface LocalStore {
    /**
     * Returns the local id that the mark, record and save calls take.
     */
    fun enqueue(traderInvoiceNumber: String, payload: String, total: String, offlineUrl: String): Long
    /**
     * Returns at most limit sales; callers passing none get 50.
     */
    fun pending(limit: Int = 50): List<QueuedSale>
    fun all(limit: Int = 200): List<QueuedSale>

    /** Persist the signature and server id of a signed sale. */
    fun markSigned(localId: Long, serverId: Long, signature: String)

    fun markAccepted(localId: Long, serverId: Long)
    fun markRejected(localId: Long, reason: String)
    fun recordAttempt(localId: Long, error: String?)

    /** Persist the receipt data of a sale; [internalData] is the data kept for printing. */
    fun saveReceipt(localId: Long, qrTarget: String, internalData: String?, invoiceNumber: Long?)

    fun countByState(): Map<QueueState, Int>
    fun close()
}
