package tech.torvarix.core

/**
 * Drains the durable outbox to the server.
 *
 * One [drainOnce] is a pass: send every [QueueState.CAPTURED] sale and mark it
 * accepted, then watch every [QueueState.ACCEPTED] sale until it is signed.
 * Failures are recorded, not thrown.
 */
class QueueDrainer(
    private val store: LocalStore,
    private val uplink: Uplink,
) {
    data class Result(
        val accepted: Int,     // newly accepted by the server
        val signed: Int,       // KRA signature arrived this pass
        val rejected: Int,     // KRA rejected
        val stillWaiting: Int, // accepted but no signature yet
        val offline: Boolean,  // the pass hit an error
    )

    suspend fun drainOnce(): Result {
        var accepted = 0; var signed = 0; var rejected = 0; var waiting = 0; var offline = false

        for (q in store.pending()) {
            // Each sale has its own try, so one failure is recorded and the pass moves on to the
            // next.
            try {
                when (q.state) {
                    QueueState.CAPTURED -> {
                        val sale = uplink.postSale(q.payload)
                        // Already signed at acceptance → straight to signed.
                        if (sale.receiptSignature.isNullOrBlank()) {
                            store.markAccepted(q.localId, sale.id); accepted++
                        } else {
                            store.markSigned(q.localId, sale.id, sale.receiptSignature); signed++
                        }
                        // Saved after the state change, for both the accepted and the signed
                        // outcome.
                        keepReceipt(q.localId, sale)
                    }
                    QueueState.ACCEPTED -> {
                        // Guard the non-null unwrap: an ACCEPTED row should always carry
                        // a serverId, but skip rather than crash if it ever doesn't.
                        val serverId = q.serverId ?: continue
                        // Polls by server id; the row stays ACCEPTED until it is signed or failed.
                        val sale = uplink.getSale(serverId)
                        when {
                            // Checked before status, so a signed sale is never counted as
                            // rejected.
                            !sale.receiptSignature.isNullOrBlank() -> {
                                store.markSigned(q.localId, serverId, sale.receiptSignature); keepReceipt(q.localId, sale); signed++
                            }
                            sale.status == "FAILED" -> { store.markRejected(q.localId, "torvaRix rejected this invoice"); rejected++ }
                            else -> { store.recordAttempt(q.localId, null); waiting++ }
                        }
                    }
                    else -> Unit // other states are not drained here
                }
            } catch (e: Throwable) {
                // Keep the reason (message, or else the error class name) so the UI can show
                // WHY a sale is stuck instead of a silent queue.
                offline = true
                // Falls back to the class name; both can be null, giving a null reason.
                val reason = e.message ?: e::class.simpleName
                store.recordAttempt(q.localId, reason)
                // Keep draining the rest; this one will be retried.
            }
        }
        /**
         * offline is true if any sale threw during the pass, even when others succeeded.
         */
        return Result(accepted, signed, rejected, waiting, offline)
    }

    /** Persist the fiscal artefacts (printable URL + internal data). */
    private fun keepReceipt(localId: Long, sale: Sale) {
        // A blank torvaRix URL falls back to the offline URL.
        val url = sale.torvarixUrl?.takeIf { it.isNotBlank() } ?: sale.offlineUrl
        // When there is nothing to keep, no receipt row is saved.
        if (url.isBlank() && sale.internalData == null && sale.invoiceNumber == null) return
        store.saveReceipt(localId, url, sale.internalData, sale.invoiceNumber)
    }
}
