package tech.torvarix.mobile

import android.app.Service
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import tech.torvarix.core.AndroidLocalStore
import tech.torvarix.core.QueuedSale
import tech.torvarix.stubs.InvoicingServer
import tech.torvarix.stubs.runRequestedServices

const val CASHIER = "cashier@mamamboga.co.ke"
const val CASHIER_PASSWORD = "till-1234"
const val ADMIN = "admin@qftax.co.ke"
const val ADMIN_PASSWORD = "admin-1234"

/** The invoicing stand-in, on one port for the whole run, since BuildConfig reads its address once. */
object StandIn {
    private val port by lazy { ServerSocket(0).use { it.localPort } }
    private var current: InvoicingServer? = null

    /** A stand-in with its seed state only, the app pointed at it. */
    fun fresh(): InvoicingServer {
        current?.stop()
        return InvoicingServer(port).start().also {
            current = it
            System.setProperty("torvarix.baseUrl", it.url)
        }
    }
}

/** The app as a device runs it: MainActivity's content on screen, the services it starts running. */
@OptIn(ExperimentalTestApi::class)
class Device(val ui: ComposeUiTest, val server: InvoicingServer) {
    val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var activity by mutableStateOf(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    /** A new start of the app on the same device: the old activity's state is gone. */
    fun restart() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
    }

    fun show() = ui.setContent { key(activity) { activity.composeContent!!() } }

    /** Lets the main looper and the services catch up. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        runRequestedServices(services)
        ui.waitForIdle()
    }

    fun waitUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) = ui.waitUntil(timeoutMillis = timeoutMillis) {
        settle()
        condition()
    }

    /** Waits until some node shows [text]. */
    fun waitFor(text: String, timeoutMillis: Long = 20_000) =
        waitUntil(timeoutMillis) { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The sales queued on this device, newest first. */
    fun queue(): List<QueuedSale> {
        val store = AndroidLocalStore(RuntimeEnvironment.getApplication())
        return try { store.all() } finally { store.close() }
    }

    /** Replaces the text of the field labelled [label]. */
    fun retype(label: String, text: String) {
        ui.onNodeWithText(label).performTextClearance()
        ui.onNodeWithText(label).performTextInput(text)
    }

    /** Opens the top bar's menu and picks [item]. */
    fun chooseInMenu(item: String) {
        ui.onNodeWithContentDescription("Menu").performClick()
        waitFor(item)
        ui.onNodeWithText(item).performClick()
    }

    fun signIn(email: String = CASHIER, password: String = CASHIER_PASSWORD) {
        ui.onNodeWithText("Email").performTextInput(email)
        ui.onNodeWithText("Password").performTextInput(password)
        ui.onNodeWithText("Sign in").performClick()
    }
}

/** Runs [block] on a fresh device against a fresh stand-in. */
@OptIn(ExperimentalTestApi::class)
fun onDevice(block: Device.() -> Unit) {
    val server = StandIn.fresh()
    assertEquals(server.url, BuildConfig.TORVARIX_BASE_URL)
    runComposeUiTest {
        val device = Device(this, server)
        try {
            device.show()
            device.block()
        } finally {
            device.services.values.forEach { it.destroy() }
        }
    }
}
