/*
 * Drives TorvarixApi over real HTTP against two local servers. One is the InvoicingServer stub,
 * which starts with each test instance and stops after each test. The other is a small scripted
 * server for answers the stub does not give: an empty error body and a slow token refresh. Each
 * test signs in with login, then checks either what the client returns or the ApiException it
 * throws, including the status and the message taken from the error body. The last test checks
 * that concurrent 401s share a single refresh, and that 401s from login or refresh are passed
 * straight back.
 */
package tech.torvarix.core

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.torvarix.stubs.InvoicingServer

// Ktor takes the android-all classes on the class path for a device: run where they work.
@RunWith(RobolectricTestRunner::class)
class ApiCallsTest {
    /**
     * JUnit builds a new instance for each test method, so every test starts against a freshly
     * seeded stub; stop() after the test frees its port.
     */
    private val server = InvoicingServer().start()

    @After
    fun stop() = server.stop()

    /**
     * login runs blocking inside also, so the client already holds its tokens when a test receives
     * it.
     */
    private fun signedIn(email: String, password: String) = TorvarixApi(server.url).also { runBlocking { it.login(email, password) } }
    /**
     * lazy, so a test that never uses the admin signs in no admin; a test that does use it gets
     * one shared client.
     */
    private val admin by lazy { signedIn("admin@qftax.co.ke", "admin-1234") }

    /**
     * If the call succeeds, exceptionOrNull gives null and the cast throws, so the test errors
     * instead of passing. An exception of any other type also fails the cast.
     */
    private fun refusal(call: suspend () -> Unit): ApiException =
        runCatching { runBlocking { call() } }.exceptionOrNull() as ApiException

    @Test
    fun adminAndDeviceCalls() = runBlocking {
        // The admin sees the three seeded tenants, with ids 1 to 3.
        assertEquals(listOf(1L, 2L, 3L), admin.clients().map { it.tenantId })
        admin.addKey(2, "TEST", "sk-test-1111aaaa")
        val bakery = admin.adminKeys().single { it.businessId == 2L }
        assertEquals("TEST", bakery.mode)
        // Keys come back only in masked form, bullets plus the last four characters. The new key
        // is in use while the business is in TEST mode.
        assertEquals(listOf("••••aaaa" to true), bakery.keys!!.map { it.masked to it.inUse })
        admin.setBusinessMode(2, "LIVE")
        // After the switch to LIVE, the test key is still listed but is no longer in use.
        assertEquals(listOf(false), admin.adminKeys().single { it.businessId == 2L }.keys!!.map { it.inUse })
        // Setting actTenant makes business() read tenant 2 rather than the admin's own tenant.
        assertEquals("LIVE", admin.apply { actTenant = 2 }.business().mode)

        val cashier = signedIn("cashier@mamamboga.co.ke", "till-1234")
        // A cashier calling an admin route gets 403, and the server's text becomes
        // ApiException.message.
        val refused = refusal { cashier.adminKeys() }
        assertEquals(403, refused.status)
        assertEquals("Only an administrator may do this", refused.message)

        cashier.registerDevice(mapOf("device_id" to "till-AB12", "fingerprint" to "f00d"))
        cashier.uploadDeviceLog("till-AB12", "crash", "stack")
        // The stub keys devices by tenant, then by device id. The cashier's registration lands
        // under tenant 1 with its fingerprint kept.
        assertEquals("f00d", server.devices.getValue(1).getValue("till-AB12")["fingerprint"])
        assertEquals("crash", server.deviceLog.single()["kind"])

        val posted = admin.postSaleJson("""{"trader_invoice_number":"T-1","device_id":"d","sale_date":"2026-12-17","lines":[{"item_id":201,"quantity":"2","unit_price":"65"}]}""")
        // Read as tenant 2, the posted sale is signed. The same id read as tenant 1 is a 404, so
        // actAs scopes the lookup.
        assertEquals("SIGNED", admin.sale(posted.id, actAs = 2).status)
        assertEquals(404, refusal { admin.sale(posted.id, actAs = 1) }.status)
    }

    @Test
    fun ingestCalls() = runBlocking {
        val api = signedIn("cashier@mamamboga.co.ke", "till-1234")
        // Recipes are kept per tenant, keyed by issuer, and the JSON is stored exactly as sent.
        api.putRecipe("P051234567A", """{"issuer":"P051234567A"}""")
        assertEquals("""{"issuer":"P051234567A"}""", server.recipes.getValue(1)["P051234567A"])
        // A minimal PDF byte string is enough to upload, and the stub reports no findings for it.
        val pdf = "%PDF-1.4\n1 0 obj << >> endobj\n%%EOF\n".toByteArray()
        val first = api.uploadIngest("receipt-1.pdf", pdf, "till-AB12")
        assertEquals("receipt-1.pdf" to "REVIEW", first.filename to first.status)
        assertTrue(first.id > 0 && first.findings.isEmpty())
        // filingAmount is optional. The second upload is confirmed without it.
        assertEquals("CONFIRMED", api.confirmIngest(first.id, filingAmount = "800.00").status)
        val second = api.uploadIngest("receipt-2.pdf", pdf, "till-AB12")
        assertEquals("CONFIRMED", api.confirmIngest(second.id).status)
        // Confirming an upload that is already confirmed gives a 409.
        assertEquals(409, refusal { api.confirmIngest(second.id) }.status)
    }

    @Test
    fun errorFormsReachTheMessage() = runBlocking {
        val wrong = refusal { TorvarixApi(server.url).login("cashier@mamamboga.co.ke", "nope") }
        assertEquals(401 to "Wrong email or password", wrong.status to wrong.message)
        // A 422 that lists several problems reaches the message as one string, joined with spaces
        // in the order the server gives them.
        val invalid = refusal { admin.postSaleJson("""{"trader_invoice_number":"bad tin!","device_id":"d","sale_date":"x","lines":[{"item_id":999,"quantity":"0","unit_price":"1"}]}""") }
        assertEquals(422, invalid.status)
        assertEquals(
            "trader_invoice_number must be 1 to 50 of A-Z a-z 0-9 . _ , - Line 1: item 999 is not one of this business's items Line 1: quantity must be above zero",
            invalid.message,
        )
        val script = Scripted()
        // With an empty error body, the message falls back to "Request failed (" plus the status.
        assertEquals("Request failed (503)", refusal { TorvarixApi(script.url).items() }.message)
        script.stop()
    }

    @Test
    fun expiredTokenIsRenewedOnceAndReplayed() = runBlocking {
        val script = Scripted()
        val scripted = TorvarixApi(script.url).apply { token = "old"; refreshToken = "r" }
        // Both calls start with the stale token "old" and both get 401, yet only one refresh
        // reaches the server. The handler's 300 ms sleep keeps the first refresh in flight while
        // the second caller arrives.
        listOf(async { scripted.me() }, async { scripted.me() }).awaitAll()
        assertEquals(1, script.refreshes.get())
        // Login and refresh answers are final: a 401 there is not retried.
        assertEquals(401, refusal { scripted.login("a@b.co", "x") }.status)
        script.refuseRefresh = true
        // With refresh refused, renew surfaces the 401. The refresh count rises from 1 to 2, and
        // logins stays at 1, from the direct login above.
        assertEquals(401, refusal { scripted.renew() }.status)
        assertEquals(2 to 1, script.refreshes.get() to script.logins.get())
        script.stop()
    }

    /** A server that answers by script: /v1/me wants the renewed token, /v1/items has no message. */
    private class Scripted {
        /**
         * The handler runs on a cached thread pool, so the counters are atomic.
         */
        val refreshes = AtomicInteger()
        val logins = AtomicInteger()
        /**
         * Volatile, so a change made on the test thread is seen by the handler threads.
         */
        @Volatile var refuseRefresh = false
        /**
         * Port 0 lets the system choose a free port, which url then reads back. Binding to
         * loopback keeps the server local to the machine.
         */
        private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            createContext("/") { ex ->
                ex.requestBody.readBytes()
                ex.responseHeaders.add("Content-Type", "application/json")
                // Only /v1/me checks the token: "Bearer new" gets 200 and anything else gets 401,
                // which is what pushes the client to refresh.
                val (status, body) = when (ex.requestURI.path) {
                    "/v1/auth/refresh" -> {
                        refreshes.incrementAndGet()
                        Thread.sleep(300)
                        if (refuseRefresh) 401 to """{"detail":"ended"}""" else 200 to """{"access_token":"new"}"""
                    }
                    "/v1/auth/login" -> { logins.incrementAndGet(); 401 to """{"detail":"no"}""" }
                    "/v1/me" -> if (ex.requestHeaders.getFirst("Authorization") == "Bearer new") 200 to """{"id":1,"email":"a@b.co"}""" else 401 to """{"detail":"Sign in"}"""
                    else -> 503 to ""
                }
                // -1 tells HttpServer that no body follows. body.length counts characters, which
                // matches the byte count for these ASCII bodies.
                ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        val url = "http://127.0.0.1:${http.address.port}"
        fun stop() = http.stop(0)
    }
}
