/*
 * Drives selling on the till under Robolectric: search, cart, price edits, the queued sale's path
 * to signed or rejected, the receipt screen and Bluetooth printing. Each test acts through the UI
 * by visible text. It checks the local queue, the text of notification 4201 and the bytes written
 * to a shadow Bluetooth socket. The offline paths are reached by stopping and starting the server
 * mid-test, so the order of those calls is part of each test.
 */
package tech.torvarix.mobile

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.UUID
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import tech.torvarix.core.InvoiceNumber
import tech.torvarix.core.QueueState
import tech.torvarix.core.SaleIn
import tech.torvarix.core.SaleLineIn

@RunWith(RobolectricTestRunner::class)
class SellingFlowTest {
    /**
     * Reads the text of notification 4201 through Robolectric's NotificationManager shadow, giving
     * null while none is posted.
     */
    private fun notificationText(): String? {
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        return shadowOf(nm).getNotification(4201)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }

    /**
     * True once no node shows the text, for waits on something disappearing.
     */
    private fun Device.gone(text: String) = ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    @Test
    fun saleIsEnteredAndCapturedOnThePhone() = onDevice {
        signIn(ADMIN, ADMIN_PASSWORD)
        waitFor("Maize flour 2kg")
        // With the server stopped, the sale entered below must stay in the queue as CAPTURED.
        server.stop() // the sale stays on the phone
        // Surrounding spaces and upper case: the search is expected to trim and ignore case,
        // leaving only the oil.
        ui.onNodeWithText("Search 3 items").performTextInput("  OIL ")
        waitUntil { gone("Maize flour 2kg") }
        ui.onNodeWithText("Cooking oil 1L").performClick()
        waitFor("345.50 each")
        // Three minus taps from one item still charge 345.50, so the quantity stays at 1; two plus
        // taps then one minus leave 2, and 2 × 345.50 = 691.00.
        repeat(3) { ui.onNodeWithText("−").performClick() }
        waitFor("Charge KES 345.50")
        repeat(2) { ui.onNodeWithText("+").performClick() }
        ui.onNodeWithText("−").performClick()
        waitFor("Charge KES 691.00")
        ui.onNodeWithText("Edit price/customer").performClick()
        // A price of 300 at quantity 2 gives the 600.00 charged below.
        retype("Price (KES)", "300")
        ui.onNodeWithText("Customer (optional)").performTextInput("Jane Wanjiru")
        ui.onNodeWithText("Charge KES 600.00").performClick()
        waitFor("Sale captured — it will file on its own")
        waitFor("On this phone")

        val q = queue().single()
        assertEquals(QueueState.CAPTURED, q.state)
        // The queue keeps the total with four decimals, while the line below keeps the price as
        // typed.
        assertEquals("600.0000", q.total)
        val sale = Json.decodeFromString(SaleIn.serializer(), q.payload)
        assertEquals(q.traderInvoiceNumber, sale.traderInvoiceNumber)
        assertTrue(InvoiceNumber.isValid(sale.traderInvoiceNumber))
        // This device id pattern is looser than the one checked at sign-in.
        assertTrue(sale.deviceId.matches(Regex("till-[A-Z2-9]{4}")))
        assertEquals(LocalDate.now().toString(), sale.saleDate)
        assertEquals("Jane Wanjiru", sale.customerName)
        assertEquals(listOf(SaleLineIn(102, "2", "300")), sale.lines)

        ui.onNodeWithText("Sell").performClick()
        ui.onNodeWithText("Search 3 items").performTextInput("xyz")
        waitFor("Nothing matches “xyz”.")
        server.start()
        chooseInMenu("Upcoming Hardware")
        // The hardware tenant has no sellable items, so the empty-list message shows.
        waitFor("No sellable items for this business.")
    }

    @Test
    fun serviceFilesTheQueueAndWaitsOutAnOfflineServer() = onDevice {
        signIn()
        // "Online — 0" appears only once the service has the session, so the stop below cannot
        // come too early.
        waitUntil { notificationText() == "Online — 0 sale(s) on this till" } // the service has its session
        server.stop()
        ui.onNodeWithText("Charge KES 50.00").performClick()
        waitFor("On this phone")
        // Once offline, the notification changes and the row records an error, yet its state stays
        // CAPTURED.
        waitUntil { notificationText() == "Offline — will file when the connection returns" && queue().single().lastError != null }
        assertEquals(QueueState.CAPTURED, queue().single().state)

        server.start()
        // Signed, and its receipt kept (a second write)
        waitUntil(30_000) { queue().single().let { it.state == QueueState.SIGNED && it.invoiceNumber != null } }
        val q = queue().single()
        listOf(q.serverId, q.signature, q.internalData, q.invoiceNumber).forEach { assertNotNull(it) }
        assertTrue(q.qrTarget!!.startsWith("${server.url}/verify?"))
        waitUntil { notificationText() == "Online — 1 sale(s) on this till" }

        // A sale whose total is not positive is rejected when it is signed.
        ui.onNodeWithText("Sell").performClick()
        ui.onNodeWithText("Edit price/customer").performClick()
        retype("Price (KES)", "0")
        // A price of 0 makes the total 0.00.
        ui.onNodeWithText("Charge KES 0.00").performClick()
        // first() is the zero-total sale, so the queue is expected to list the newest sale first.
        waitUntil(30_000) { queue().first().state == QueueState.REJECTED }
        assertEquals("torvaRix rejected this invoice", queue().first().lastError)
        waitFor("Rejected")
        ui.onNodeWithText("Rejected").performClick()
        // The detail view shows a lead sentence followed by the stored error.
        waitFor("torvaRix rejected this invoice. torvaRix rejected this invoice")
    }

    @Test
    fun receiptFillsInWhenTheSignatureLands() = onDevice {
        signIn()
        waitFor("Cooking oil 1L")
        ui.onNodeWithText("Cooking oil 1L").performClick()
        ui.onNodeWithText("Charge KES 345.50").performClick()
        // ACCEPTED but not yet signed; stopping the server keeps it that way while the receipt is
        // opened.
        waitUntil { queue().single().state == QueueState.ACCEPTED }
        server.stop() // not signed yet, and it can't be while the server is away
        waitFor("Filing")
        ui.onNodeWithText("Filing").performClick()
        waitFor("Not signed by KRA yet")
        // Opening a queued sale selects the Invoices tab.
        ui.onNodeWithText("Invoices").assertIsSelected()

        server.start()
        waitFor("SIG: ")
        val q = queue().single()
        // 297.84 and 47.65 add up to 345.49, one cent under the total, so these values pin exactly
        // how the amounts are rounded.
        listOf("PIN: P051234567A", "1 × 345.50", "297.84", "47.65", "345.50", q.traderInvoiceNumber, "KRA INV: 1", "CU: ")
            .forEach { waitFor(it) }
        ui.onNodeWithContentDescription("Scan to verify this receipt").assertExists()
        assertTrue(gone("Not signed by KRA yet"))

        ui.onNodeWithText("Back").performClick()
        // Back returns to the list, and Sell then selects the sell screen again.
        waitFor("Captured here, filed automatically")
        ui.onNodeWithText("Sell").performClick()
        waitFor("Search 3 items")
        ui.onNodeWithText("Sell").assertIsSelected()
    }

    @Test
    fun shareReceiptPrintsOnThePairedPrinterOnly() = onDevice {
        signIn()
        waitFor("Sukuma wiki bunch")
        ui.onNodeWithText("Charge KES 50.00").performClick()
        waitUntil(30_000) { queue().single().state == QueueState.SIGNED }
        waitFor("Signed")
        ui.onNodeWithText("Signed").performClick()
        waitFor("SIG: ")

        val app = RuntimeEnvironment.getApplication()
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("Thermal printer")
        // The socket shadow is taken before any print, and its outputStreamSink collects whatever
        // the app writes.
        val socket = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID()))
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        val share = ui.onNodeWithText("Share receipt").performScrollTo()
        // No permission, then no paired device: nothing prints, nothing throws.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter.setBondedDevices(setOf(printer))
        share.performClick()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter.setBondedDevices(emptySet())
        share.performClick()
        // The pause gives any print attempt time to run, so an empty sink afterwards means nothing
        // was sent.
        Thread.sleep(500)
        assertEquals(0, socket.outputStreamSink.available())

        adapter.setBondedDevices(setOf(printer))
        share.performClick()
        val cut = byteArrayOf(0x1D, 0x56, 0x42, 0x00)
        val got = ByteArrayOutputStream()
        // Collects the sink in chunks until the bytes end with cut, so a print spread over several
        // writes is still read whole.
        waitUntil {
            val n = socket.outputStreamSink.available()
            if (n > 0) got.write(socket.outputStreamSink.readNBytes(n))
            got.toByteArray().let { it.size >= 4 && it.copyOfRange(it.size - 4, it.size).contentEquals(cut) }
        }
        val bytes = got.toByteArray()
        val text = String(bytes, Charsets.UTF_8)
        val q = queue().single()
        // The print must begin with these two bytes.
        assertTrue(bytes.copyOfRange(0, 2).contentEquals(byteArrayOf(0x1B, 0x40)))
        listOf("Mama Mboga Traders", "PIN: P051234567A", "Sukuma wiki bunch", "TOTAL: 50.00", q.traderInvoiceNumber, "${q.invoiceNumber}", q.signature!!)
            .forEach { assertTrue(it, text.contains(it)) }
        val qrPrint = String(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30), Charsets.UTF_8)
        // The QR target must be sent immediately before the qrPrint bytes.
        assertTrue(text.contains(q.qrTarget!! + qrPrint))
    }
}
