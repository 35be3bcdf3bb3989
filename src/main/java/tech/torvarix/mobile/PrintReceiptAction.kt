/*
 * Wraps one sale's receipt data in a no-argument callable, so a caller can keep the print step and
 * run it later by invoking it.
 */
package tech.torvarix.mobile

import android.content.Context

import tech.torvarix.core.Business
import tech.torvarix.core.QueuedSale
import tech.torvarix.core.Sale

/** Prints the receipt for a sale on the device printer. */
private class PrintReceiptAction(
    private val context: Context,
    private val business: Business?,
    private val queued: QueuedSale,
    private val sale: Sale,
    private val signature: String,
    private val kraInvoice: Long?,
    private val qr: String,
) : () -> Unit {
    override fun invoke() {
        // A new Printer is built from the stored context on every call, so each invocation prints
        // again.
        Printer(context).print(
            business,
            queued,
            sale,
            signature,
            kraInvoice,
            qr,
        )
    }
}
