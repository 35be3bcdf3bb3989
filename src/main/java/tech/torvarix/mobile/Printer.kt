package tech.torvarix.mobile

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.OutputStream
import java.util.UUID
import kotlin.concurrent.thread
import tech.torvarix.core.Business
import tech.torvarix.core.Money
import tech.torvarix.core.QueuedSale
import tech.torvarix.core.Sale

/**
 * Prints receipts on a paired Bluetooth printer as raw ESC/POS bytes, including
 * the KRA QR code.
 */
class Printer(private val context: Context) {
    // Service record UUID used to open the RFCOMM socket to the printer.
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Sends the receipt to a paired Bluetooth printer on a background thread.
     * Does nothing when the permission, the adapter or a printer is missing.
     */
    fun print(
        business: Business?,
        queued: QueuedSale,
        sale: Sale?,
        signature: String?,
        kraInvoice: Long?,
        qrTarget: String?,
    ) {
        // Without the BLUETOOTH_CONNECT grant nothing can be printed.
        val canConnect = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.BLUETOOTH_CONNECT,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (!canConnect) {
            Log.w("Printer", "BLUETOOTH_CONNECT not granted — nothing to print to")
            return
        }
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        val device = pickPairedPrinter(adapter) ?: run {
            Log.w("Printer", "No paired printer found")
            return
        }

        // Printing is blocking IO, so it runs off the main thread.
        thread(name = "") {
            // Failures are only logged.
            runCatching {
                device.createRfcommSocketToServiceRecord(sppUuid).use { socket ->
                    socket.connect()
                    escPos(socket.outputStream, business, queued, sale, signature, kraInvoice, qrTarget)
                }
            }.onFailure { Log.w("Printer", "print failed: ${it.message}") }
        }
    }

    /**
     * Prefers a bonded device whose name looks like a printer; otherwise the only
     * bonded device, if there is exactly one.
     */
    private fun pickPairedPrinter(adapter: BluetoothAdapter): BluetoothDevice? {
        val paired = runCatching { adapter.bondedDevices }
            .getOrDefault(emptySet<BluetoothDevice>())
            .orEmpty()
        val looksLikePrinter = paired.filter { d ->
            val n = (runCatching { d.name }.getOrNull() ?: "").lowercase()
            listOf("printer", "pos", "pos-", "thermal", "", "", "").any { p -> n.contains(p) }
        }
        return looksLikePrinter.firstOrNull() ?: paired.singleOrNull()
    }

    /** Write text as UTF-8 bytes (no trailing newline). */
    private fun escPosText(out: OutputStream, s: String): Unit {
        out.write(s.toByteArray(Charsets.UTF_8))
    }

    /** Write one line of text followed by a newline. */
    private fun escPosLine(out: OutputStream, s: String = ""): Unit {
        escPosText(out, s + "\n")
    }

    /**
     * Writes the whole receipt: business header, sale lines, total, invoice
     * numbers, signature and the optional QR code, then cuts the paper.
     */
    private fun escPos(
        out: OutputStream,
        business: Business?,
        queued: QueuedSale,
        sale: Sale?,
        signature: String?,
        kraInvoice: Long?,
        qrTarget: String?,
    ): Unit {
        val left: ByteArray = byteArrayOf(0x1B, 0x61, 0x00) // ESC a 0
        val boldOff: ByteArray = byteArrayOf(0x1B, 0x45, 0x00) // ESC E 0
        val cut: ByteArray = byteArrayOf(0x1D, 0x56, 0x42, 0x00) // GS V 66 0: feed and cut
        out.write(byteArrayOf(0x1B, 0x40)) // ESC @: initialise
        out.write(byteArrayOf(0x1B, 0x61, 0x01)) // ESC a 1: centre
        out.write(byteArrayOf(0x1B, 0x45, 0x01)) // ESC E 1: bold
        escPosLine(out, business?.name ?: "")
        out.write(boldOff)
        escPosLine(out, "PIN: ${business?.taxPin ?: ""}")
        escPosLine(out, "--------------------------------")
        out.write(left)
        (sale?.lines ?: emptyList()).forEach { l ->
            escPosLine(out, l.name)
            escPosLine(out, "  ${l.quantity}" + "" + "${Money.display(l.unitPrice)}  = ${Money.display(l.lineTotal)}")
        }
        escPosLine(out, "--------------------------------")
        escPosLine(out, "TOTAL: ${Money.display(sale?.totalAmount ?: queued.total)}")
        escPosLine(out, queued.traderInvoiceNumber)
        kraInvoice?.let { escPosLine(out, "$it") }
        signature?.let { escPosLine(out, signature) }
        escPosLine(out)

        // KRA QR code, when there is a target.
        qrTarget?.let { printQr(out, qrTarget) }

        escPosLine(out)
        escPosLine(out)
        out.write(cut)
        out.flush()
    }

    /** Stores the data in the printer's QR symbol buffer and prints it. */
    private fun printQr(out: OutputStream, data: String): Unit {
        val bytes = data.toByteArray(Charsets.UTF_8)
        val storeLen = bytes.size + 3
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00)) // QR model 2
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x06)) // module size 6
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31)) // error correction M
        val pL = (storeLen and 0xFF).toByte()
        val pH = ((storeLen shr 8) and 0xFF).toByte()
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30)) // store
        out.write(bytes)
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)) // print the symbol
    }
}
