// Stand-in for the till's Bluetooth receipt printer, which can't be had here. The launcher plays the phone's owner
// (BLUETOOTH_CONNECT granted, one printer bonded on the default adapter) and the printer: what the app writes to it
// goes onto the "paper" (a file) and its printable text onto the console.
package tech.torvarix.stubs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.io.File
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class PrinterStandIn(private val paper: File) {
    private val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    private var socket: BluetoothSocket
    private var received = 0

    init {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(printer).setName("Receipt printer")
        socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))
    }

    /** Takes what the app wrote since the last call; once the app has closed the connection, takes the next one. */
    fun drain() {
        val closed = !socket.isConnected // asked first, so that all written before the close is drained below
        val sink = shadowOf(socket).outputStreamSink
        val n = sink.available()
        if (n > 0) {
            val bytes = sink.readNBytes(n)
            paper.appendBytes(bytes)
            received += n
            val text = String(bytes, Charsets.UTF_8).filter { it == '\n' || !it.isISOControl() }
            println("[printer stand-in] $n bytes: $text")
        }
        if (closed && received > 0) {
            ShadowBluetoothDevice.reset() // the device's one socket is spent: the next print connects afresh
            socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID())
            received = 0
        }
    }
}
