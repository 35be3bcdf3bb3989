// The start command's launcher: it plays Android's part. MainActivity runs under Robolectric (the "device"), its
// Compose content shows in a desktop window, the services the app starts are created and started, and the app's
// data (saved session, queue.db) is kept in a state folder between starts. It shows the app's notifications on the
// console, as the status bar would, and pairs the stand-in printer (PrinterStandIn.kt). The invoicing server
// stand-in serves on 127.0.0.1 and the app is pointed at it. It is a JUnit test only so that Robolectric builds the sandbox; main()
// runs it (its name keeps surefire from picking it up).
package tech.torvarix.stubs

import android.app.Notification
import android.app.NotificationManager
import android.app.QueuedWork
import android.app.Service
import android.os.Looper
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.GraphicsEnvironment
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import tech.torvarix.mobile.MainActivity

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppHost {
    private val services = LinkedHashMap<String, ServiceController<out Service>>()

    @Test
    fun run() {
        System.setProperty("java.awt.headless", "false")
        val app = RuntimeEnvironment.getApplication()
        // Robolectric gives each run a fresh data folder: bring the device's data in, and take it back out at the end.
        val stateDir = File(stateDir(), "device")
        if (stateDir.isDirectory) stateDir.copyRecursively(app.dataDir, overwrite = true)
        println("[host] app data kept in $stateDir")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val content = checkNotNull(activity.composeContent) { "MainActivity did not call setContent" }

        val closed = CountDownLatch(1)
        var uiError: Throwable? = null
        thread(name = "compose-window") {
            try {
                application(exitProcessOnExit = false) {
                    Window(
                        onCloseRequest = ::exitApplication,
                        title = activity.title?.toString() ?: "QF Tax",
                        state = rememberWindowState(width = 420.dp, height = 800.dp),
                        onPreviewKeyEvent = { e ->
                            // Ctrl+Q closes the window where no window manager offers a close button.
                            (e.type == KeyEventType.KeyDown && e.isCtrlPressed && e.key == Key.Q).also { if (it) exitApplication() }
                        },
                    ) { content() }
                }
            } catch (t: Throwable) {
                uiError = t
            } finally {
                closed.countDown()
            }
        }

        val paper = File(stateDir(), "printer.bin")
        val printer = PrinterStandIn(paper)
        println("[host] a stand-in printer is paired: prints go to $paper and show here")
        val notifications = app.getSystemService(NotificationManager::class.java)
        val shown = HashMap<Int, String>()

        // This thread is the main looper's: run it with the real time passing until the window closes.
        val mainLooper = shadowOf(Looper.getMainLooper())
        var last = System.nanoTime()
        while (!closed.await(10, TimeUnit.MILLISECONDS)) {
            val now = System.nanoTime()
            mainLooper.idleFor(Duration.ofNanos(now - last))
            last = now
            runRequestedServices(services)
            printer.drain()
            // The status bar's part: each new or changed notification shows once.
            val active = notifications.activeNotifications
            shown.keys.retainAll(active.map { it.id }.toSet())
            active.forEach { n ->
                val text = n.notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
                if (shown.put(n.id, text) != text) println("[notification] $text")
            }
        }
        controller.pause().stop().destroy()
        services.values.forEach { it.destroy() }
        mainLooper.idle()
        QueuedWork.waitToFinish()
        stateDir.deleteRecursively()
        app.dataDir.copyRecursively(stateDir, overwrite = true)
        uiError?.let { throw it }
    }
}

/**
 * Creates and starts each service the app started, and destroys each one it stopped, as Android would.
 * [services] holds the running ones by class name.
 */
fun runRequestedServices(services: MutableMap<String, ServiceController<out Service>>) {
    val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
    while (true) {
        val intent = shadowApp.nextStartedService ?: break
        val name = intent.component!!.className
        val running = services[name]
        if (running == null) {
            val cls = Class.forName(name).asSubclass(Service::class.java)
            services[name] = Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        } else {
            running.withIntent(intent).startCommand(0, 1)
        }
    }
    while (true) {
        val intent = shadowApp.nextStoppedService ?: break
        services.remove(intent.component!!.className)?.destroy()
    }
}

fun main() {
    // Robolectric's runner sets java.awt.headless=true; AWT caches its answer, so ask before the runner loads.
    if (GraphicsEnvironment.isHeadless()) {
        System.err.println("No display: run under xvfb-run -a, or set DISPLAY")
        exitProcess(2)
    }
    stateDir().mkdirs()
    val kept = File(stateDir(), "stand-in-state.json")
    val lifetime = System.getProperty("stub.tokenLifetime")?.toLongOrNull() ?: 3600
    val server = InvoicingServer(System.getProperty("stub.port")?.toIntOrNull() ?: 0, lifetime, kept).start()
    System.setProperty("torvarix.baseUrl", server.url)
    println("[host] invoicing stand-in on ${server.url}; reset codes are printed here as [invoicing stand-in] e-mails")
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore().run(AppHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    server.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Where the device's data, the stand-in's state and the printer's paper are kept between starts. */
private fun stateDir() = File(System.getProperty("app.stateDir") ?: "app-state").absoluteFile
