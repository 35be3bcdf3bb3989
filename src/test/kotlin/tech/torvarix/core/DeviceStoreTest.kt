/*
 * Tests the device-side pieces under Robolectric: the device id and info, the AndroidLocalStore
 * sales queue, QueueDrainer and ReceiptPoller. Each test gets a store on the test application,
 * which is closed afterwards; row() reads one queued sale by local id through all(). The drainer
 * test feeds QueueDrainer a fake Uplink whose answers change between passes. The poller test runs
 * a signed-in TorvarixApi against InvoicingServer. Together they pin how a queued sale moves from
 * captured to accepted, signed or rejected, and what is saved on the row at each step.
 */
package tech.torvarix.core

import android.database.sqlite.SQLiteConstraintException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.torvarix.stubs.InvoicingServer

@RunWith(RobolectricTestRunner::class)
class DeviceStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = AndroidLocalStore(app)

    @After
    fun close() = store.close()

    /**
     * single fails if the id is missing or appears twice.
     */
    private fun row(id: Long) = store.all().single { it.localId == id }

    @Test
    fun deviceIdentityIsStable() {
        val id = AndroidDeviceId.get(app)
        // The id is "till-" plus four characters from an alphabet without I, O, 0 or 1. A second
        // call returns the same id.
        assertTrue(id.matches(Regex("till-[A-HJ-NP-Z2-9]{4}")))
        assertEquals(id, AndroidDeviceId.get(app))
        val info = AndroidDeviceInfo(app)
        val hello = info.hello(id, "app")
        // The hello map carries the id, the OS name, the given kind and an empty MAC.
        assertEquals(listOf(id, "Android", "app", ""), listOf("device_id", "os_name", "kind", "mac").map { hello[it] })
        assertTrue(hello.getValue("fingerprint").matches(Regex("[0-9a-f]{16}")))
        assertEquals(info.fingerprint(), hello["fingerprint"])
        // describe joins its parts with " · ", starting with the id and the same fingerprint.
        assertTrue(info.describe(id, "app").startsWith("device $id · fingerprint ${info.fingerprint()} · "))
    }

    @Test
    fun queueKeepsOrderStatesAndReceipts() {
        val a = store.enqueue("T-1", "{}", "10.0000", "")
        val b = store.enqueue("T-2", "{}", "20.0000", "")
        val c = store.enqueue("T-3", "{}", "30.0000", "")
        val d = store.enqueue("T-4", "{}", "40.0000", "")
        // The database refuses a second row with the same trader invoice number.
        assertThrows(SQLiteConstraintException::class.java) { store.enqueue("T-1", "{}", "1.0000", "") }
        store.markAccepted(b, 7)
        store.markSigned(c, 8, "SIG")
        store.markRejected(d, "no")
        // pending holds only rows that still need work (captured and accepted), oldest first.
        // Signed and rejected rows are left out.
        assertEquals(listOf(a, b), store.pending().map { it.localId })
        // all() lists every row, newest first.
        assertEquals(listOf(d, c, b, a), store.all().map { it.localId })
        assertEquals(mapOf(QueueState.CAPTURED to 1, QueueState.ACCEPTED to 1, QueueState.SIGNED to 1, QueueState.REJECTED to 1), store.countByState())

        store.saveReceipt(c, "https://qr", "CU-1", 5)
        store.saveReceipt(c, "", null, null)
        // The second saveReceipt, with an empty URL and nulls, leaves the values saved by the
        // first one in place.
        assertEquals(Triple("https://qr", "CU-1", 5L), row(c).let { Triple(it.qrTarget, it.internalData, it.invoiceNumber) })
        store.recordAttempt(a, "offline")
        store.recordAttempt(a, null)
        // Each recordAttempt adds one to attempts and replaces lastError, so passing null clears
        // the earlier "offline".
        assertEquals(2 to null, row(a).let { it.attempts to it.lastError })
    }

    /**
     * A signature also gives invoice number 9, and each sale gets its own offline status URL.
     */
    private fun sale(id: Long, status: String, signature: String? = null) =
        Sale(id, "T", status, "1.0000", receiptSignature = signature, offlineUrl = "https://status/$id", invoiceNumber = signature?.let { 9 })

    @Test
    fun drainerFilesSignsRejectsAndRecordsErrors() = runBlocking {
        val signedAtOnce = store.enqueue("T-1", "one", "1.0000", "")
        val later = store.enqueue("T-2", "two", "1.0000", "")
        val failing = store.enqueue("T-3", "three", "1.0000", "")
        val broken = store.enqueue("T-4", "four", "1.0000", "")
        val answers = mutableMapOf(21L to sale(21, "PENDING"), 31L to sale(31, "PENDING"))
        // The payload picks the answer. "four" throws, to stand for a network failure. getSale
        // reads the mutable map, so the test can change the server's answers between passes.
        val uplink = object : Uplink {
            override suspend fun postSale(payloadJson: String) = when (payloadJson) {
                "one" -> sale(11, "SIGNED", "SIG-1")
                "two" -> sale(21, "PENDING")
                "three" -> sale(31, "PENDING")
                else -> throw java.io.IOException("connection refused")
            }
            override suspend fun getSale(serverId: Long) = answers.getValue(serverId)
        }
        val first = QueueDrainer(store, uplink).drainOnce()
        // First pass: T-1 comes back signed, T-2 and T-3 are accepted as pending, and T-4's
        // exception leaves it captured.
        assertEquals(QueueDrainer.Result(2, 1, 0, 0, true), first)
        assertEquals(QueueState.SIGNED to "SIG-1", row(signedAtOnce).let { it.state to it.signature })
        assertEquals(9L, row(signedAtOnce).invoiceNumber)
        // An accepted row takes the sale's offline status URL as its QR target.
        assertEquals(QueueState.ACCEPTED to "https://status/21", row(later).let { it.state to it.qrTarget })
        // The exception's message is stored as lastError, and the row stays captured for a later
        // pass.
        assertEquals(QueueState.CAPTURED to "connection refused", row(broken).let { it.state to it.lastError })

        answers[21] = sale(21, "SIGNED", "SIG-2")
        answers[31] = sale(31, "FAILED")
        val second = QueueDrainer(store, uplink).drainOnce()
        // Second pass: the accepted rows are read back through getSale. Sale 21 is now signed, and
        // 31's FAILED status turns its row rejected.
        assertEquals(QueueDrainer.Result(0, 1, 1, 0, true), second)
        assertEquals(QueueState.SIGNED, row(later).state)
        assertEquals(QueueState.REJECTED to "torvaRix rejected this invoice", row(failing).let { it.state to it.lastError })

        // An accepted row that lost its server id is skipped, not crashed on.
        val orphan = object : LocalStore by store {
            // Everything else goes to the real store; only pending is replaced, with an accepted
            // row that has no server id.
            override fun pending(limit: Int) = listOf(row(later).copy(state = QueueState.ACCEPTED, serverId = null))
        }
        // Every count is zero and the flag false.
        assertEquals(QueueDrainer.Result(0, 0, 0, 0, false), QueueDrainer(orphan, uplink).drainOnce())
    }

    @Test
    fun receiptPollerSavesEachViewUntilSigned() = runBlocking {
        val server = InvoicingServer().start()
        try {
            val api = TorvarixApi(server.url).apply { login("cashier@mamamboga.co.ke", "till-1234") }
            // Posts a real sale, mirrors it as an accepted local row, and returns that row so the
            // poller has a server id to follow.
            suspend fun queued(price: String, tin: String): QueuedSale {
                val posted = api.postSaleJson("""{"trader_invoice_number":"$tin","device_id":"d","sale_date":"2026-12-17","lines":[{"item_id":101,"quantity":"1","unit_price":"$price"}]}""")
                val id = store.enqueue(tin, "{}", posted.totalAmount, "")
                store.markAccepted(id, posted.id)
                return row(id)
            }
            val poller = ReceiptPoller(api, store)
            // A row without a server id returns null straight away.
            assertNull(poller.pollUntilSigned(queued("50", "T-1").copy(serverId = null)))

            val refused = queued("0", "T-2")
            var views = 0
            // The stub never signs the zero-price sale, so polling runs until the 500 ms timeout
            // cancels it. At 20 ms intervals the view callback runs at least twice.
            assertNull(withTimeoutOrNull(500) { poller.pollUntilSigned(refused, intervalMs = 20) { views++ } })
            assertTrue(views >= 2)
            // Even unsigned, each view saves the server's sale URL as the row's QR target.
            assertEquals("${server.url}/v1/sales/${refused.serverId}", row(refused.localId).qrTarget)

            val good = queued("50", "T-3")
            val signed = poller.pollUntilSigned(good, intervalMs = 20)!!
            assertTrue(signed.signed)
            val saved = row(good.localId)
            // The saved row matches the signed result's QR target, internal data and invoice
            // number.
            assertEquals(listOf(signed.qrTarget, signed.sale.internalData, "${signed.sale.invoiceNumber}"), listOf(saved.qrTarget, saved.internalData, "${saved.invoiceNumber}"))
        } finally {
            server.stop()
        }
    }
}
