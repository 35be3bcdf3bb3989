/*
 * Drives the till's sign-in card from start to finish under Robolectric, each test running inside
 * onDevice against a server it can stop and start. A test types into the Compose UI by visible
 * label and waits for the text it expects. It then checks what the server recorded, the saved
 * SessionStore entry and the services map. The order of steps matters: which message shows depends
 * on whether the server is up at that moment, and restart() checks what survives a fresh start.
 */
package tech.torvarix.mobile

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.torvarix.core.SessionStore
import tech.torvarix.core.TorvarixApi

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    /**
     * Key for looking the sync service up in services, which is keyed by class name, so a plain
     * `in` check shows whether it runs.
     */
    private val syncService = QueueSyncService::class.java.name

    @Test
    fun cashierSignsInAfterTheMistakesTheCardCatches() = onDevice {
        // A mistyped email is caught on the card: with the server away, any call would show another message.
        server.stop()
        // The address has no dot after the domain, so the card must reject it without a request;
        // with the server stopped, any request would have shown a connection error instead.
        signIn(email = "cashier@mamamboga")
        waitFor("Enter a valid email, e.g. name@company.co.ke.")
        // Appending ".co.ke" makes the email valid, so the next click reaches the network and
        // fails because the server is still down.
        ui.onNodeWithText("Email").performTextInput(".co.ke")
        ui.onNodeWithText("Sign in").performClick()
        waitFor("Failed to connect")
        server.start()
        // Appending to the typed password gives one the running server refuses, which proves the
        // credentials, not the connection, failed.
        ui.onNodeWithText("Password").performTextInput("-wrong")
        ui.onNodeWithText("Sign in").performClick()
        waitFor("Wrong email or password.")

        // Replaced rather than appended, since appending would keep the "-wrong" suffix.
        retype("Password", CASHIER_PASSWORD)
        ui.onNodeWithText("Sign in").performClick()
        waitFor("P051234567A")
        ui.onNodeWithText("Mama Mboga Traders").assertExists()
        listOf("Sukuma wiki bunch", "Cooking oil 1L", "Maize flour 2kg").forEach { waitFor(it) }
        // Only this item is expected to be missing from the loaded list, while the three above
        // must show.
        ui.onNodeWithText("Airtime voucher").assertDoesNotExist()
        // Exactly one device must be registered under key 1 after sign-in.
        val hello = server.devices.getValue(1).values.single()
        // Four characters from A–H, J–N, P–Z and 2–9, so I, O, 0 and 1 never appear.
        assertTrue(hello.getValue("device_id").matches(Regex("till-[A-HJ-NP-Z2-9]{4}")))
        assertTrue(hello.getValue("fingerprint").matches(Regex("[0-9a-f]{16}")))
        assertEquals(CASHIER, SessionStore.load()?.email)
        // The sync service must already be running right after sign-in, with no further action.
        assertTrue(syncService in services)
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() = onDevice {
        ui.onNodeWithText("Forgot password?").performClick()
        ui.onNodeWithText("Email").performTextInput(CASHIER)
        ui.onNodeWithText("Send code").performClick()
        waitFor("a 6-digit code is on its way")
        // The first run of six digits in the body of the only mail sent is the reset code.
        val code = Regex("\\d{6}").find(server.outbox.single().second)!!.value
        // A code that is always different from the mailed one: if the real code is 123456, 654321
        // is used instead.
        ui.onNodeWithText("6-digit code").performTextInput(if (code == "123456") "654321" else "123456")
        ui.onNodeWithText("New password").performTextInput("fresh-pass-9")
        ui.onNodeWithText("Change password").performClick()
        waitFor("That code is wrong or has expired")
        retype("6-digit code", code)
        ui.onNodeWithText("Change password").performClick()
        waitFor("Password changed. Sign in with your new password.")

        // The old password must now fail, and the new one at the next step must succeed.
        ui.onNodeWithText("Password").performTextInput(CASHIER_PASSWORD)
        ui.onNodeWithText("Sign in").performClick()
        waitFor("Wrong email or password.")
        retype("Password", "fresh-pass-9")
        ui.onNodeWithText("Sign in").performClick()
        waitFor("Mama Mboga Traders")
    }

    @Test
    fun savedSessionResumesOnANewStartAndFilesAgain() = onDevice {
        signIn()
        waitFor("Sukuma wiki bunch")
        runBlocking { updateSessionExpiry(4_102_444_800_000).getOrThrow() }
        assertEquals(4_102_444_800_000, SessionStore.load()?.expiresAt)
        // The process ends: its service goes with it.
        services.values.forEach { it.destroy() }
        services.clear()
        restart()
        waitFor("Mama Mboga Traders")
        // No sign-in card after restart means the saved session was used.
        ui.onNodeWithText("Sign in to this till").assertDoesNotExist()
        waitFor("Sukuma wiki bunch")
        assertTrue(syncService in services)
    }

    @Test
    fun switchingTenantReloadsItsDataAndFilesUnderIt() = onDevice {
        signIn(ADMIN, ADMIN_PASSWORD)
        waitFor("TEST MODE — KRA sandbox, not real returns")
        ui.onNodeWithContentDescription("Menu").performClick()
        listOf("Mama Mboga Traders", "Kilimani Bakery", "Upcoming Hardware", "P052345678B").forEach { waitFor(it) }
        ui.onNodeWithText("Kilimani Bakery").performClick()
        waitFor("Now acting as Kilimani Bakery — sales land under this business")
        waitFor("White bread 400g")
        ui.onNodeWithText("TEST MODE — KRA sandbox, not real returns").assertDoesNotExist()
        // The chosen tenant is saved as actTenant 2, so it outlasts the restart checked at the
        // end.
        assertEquals(2L, SessionStore.load()?.actTenant)
        // The current tenant shows in the menu with a check mark.
        chooseInMenu("✓ Kilimani Bakery")
        // The banner floats over the charge button until it goes.
        waitUntil { ui.onAllNodesWithText("Now acting as", substring = true).fetchSemanticsNodes().isEmpty() }

        // The service that was already running files the next sale under the tenant switched to.
        ui.onNodeWithText("Charge KES 65.00").performClick()
        waitFor("Sale captured")
        // The single queued sale counts as filed once it has a server id.
        waitUntil(30_000) { queue().singleOrNull()?.serverId != null }
        val filed = queue().single()
        val api = TorvarixApi(server.url)
        // A separate client reads the sale while acting as tenant 2; a matching invoice number
        // shows it was filed under Kilimani Bakery, not the tenant the service started with.
        runBlocking { api.login(ADMIN, ADMIN_PASSWORD); assertEquals(filed.traderInvoiceNumber, api.sale(filed.serverId!!, actAs = 2).traderInvoiceNumber) }

        restart()
        waitFor("White bread 400g")
        ui.onNodeWithText("Kilimani Bakery").assertExists()
    }

    @Test
    fun signingOutEndsTheSession() = onDevice {
        signIn()
        waitFor("Sukuma wiki bunch")
        // After sign-out the saved session is gone and no service runs, so a restart shows the
        // sign-in card again.
        chooseInMenu("Sign out")
        waitFor("Sign in to this till")
        assertNull(SessionStore.load())
        assertTrue(services.isEmpty())
        restart()
        waitFor("Sign in to this till")
    }

    @Test
    fun expiredAccessTokenIsRenewedOnceUnlessTheSessionEnded() = onDevice {
        // With a one-second token, the 1.5-second sleep guarantees the access token has expired
        // before the next request, so loading Kilimani Bakery's items proves the renewal worked.
        server.tokenLifetimeSeconds = 1
        signIn(ADMIN, ADMIN_PASSWORD)
        waitFor("Mama Mboga Traders")
        Thread.sleep(1_500)
        chooseInMenu("Kilimani Bakery")
        waitFor("White bread 400g")

        // A password reset elsewhere ends this session: the refresh is refused and the 401 stands.
        runBlocking {
            val other = TorvarixApi(server.url)
            other.forgotPassword(ADMIN)
            // Resetting through another client ends this till's session on the server.
            other.resetPassword(ADMIN, Regex("\\d{6}").find(server.outbox.last().second)!!.value, "new-admin-pass")
        }
        Thread.sleep(1_500)
        chooseInMenu("Upcoming Hardware")
        // After the refused renewal the screen is expected to show "QF Tax", and Upcoming
        // Hardware's items never load.
        waitFor("QF Tax")
        ui.onNodeWithText("Claw hammer").assertDoesNotExist()
    }
}
