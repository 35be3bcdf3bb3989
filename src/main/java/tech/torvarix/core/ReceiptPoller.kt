package tech.torvarix.core

import kotlinx.coroutines.delay

/**
 * Polls the server until a queued sale is signed, saving the receipt details
 * (QR target, internal data, invoice number) locally on every successful poll.
 */
class ReceiptPoller(private val api: TorvarixApi, private val store: LocalStore) {

    /**
     * Poll until [sale] is signed (resolving with its [ReceiptView]) or the poll is
     * cancelled. Returns null if the sale has no server id. [onUpdate] fires on every
     * successful tick so the caller can update UI; failed requests are ignored.
     */
    suspend fun pollUntilSigned(
        sale: QueuedSale,
        intervalMs: Long = 4_000,
        onUpdate: (ReceiptView) -> Unit = {},
    ): ReceiptView? {
        val serverId = sale.serverId ?: return null
        while (true) {
            // A failed request only skips this tick; the loop waits and retries until signed or
            // cancelled.
            val view = runCatching { api.receipt(serverId) }.getOrNull()
            if (view != null) {
                // Saved before the signed check, so the signed receipt is stored before returning.
                store.saveReceipt(sale.localId, view.qrTarget, view.sale.internalData, view.sale.invoiceNumber)
                onUpdate(view)
                if (view.signed) return view
            }
            delay(intervalMs)
        }
    }
}
