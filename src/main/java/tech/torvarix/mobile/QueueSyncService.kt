/*
 * Runs a foreground service whose IO coroutine loops for the service's lifetime. Each pass reuses
 * or restores an API session, runs one queue drain with it, and then rewrites the ongoing
 * notification with the online state and the local queue count. start() uses
 * startForegroundService, so onCreate calls startForeground at once, before the loop begins. The
 * cached api field carries over between passes and is cleared on a 401, so the next pass restores
 * the session again. Cancelling the scope in onDestroy ends the loop.
 */
package tech.torvarix.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import tech.torvarix.core.AndroidLocalStore
import tech.torvarix.core.ApiException
import tech.torvarix.core.ApiUplink
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.QueueDrainer
import tech.torvarix.core.SessionStore
import tech.torvarix.core.restoreSession

/**
 * Foreground service that keeps draining the offline sale queue in the
 * background and shows the live count in an ongoing notification.
 *
 * While no session is available it retries restoring one every 10 s;
 * otherwise it drains the Core [QueueDrainer] every 5 s.
 */
class QueueSyncService : Service() {

    /**
     * onDestroy cancels this scope's Job, which stops runLoop at its next delay or isActive check.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    private var api: TorvarixApi? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        SessionStore.init(applicationContext)
        startForeground(NOTIF_ID, notification("Waiting for a signed-in till…"))
        scope.launch {
            runLoop()
        }
    }

    private suspend fun runLoop() {
        val store = AndroidLocalStore(applicationContext)
        while (scope.isActive) {
            // The cached api is reused when present. A restore that throws is treated the same as
            // having no session, so the loop waits 10 s before it tries again.
            val apiInst = api ?: runCatching { restoreSession() }.getOrNull()
            if (apiInst == null) {
                delay(10_000)
                continue
            }
            api = apiInst
            // Files under the till's acting tenant as it stands now, also after a switch.
            apiInst.actTenant = SessionStore.load()?.actTenant
            // runCatching keeps a failed drain from ending the loop. The error is used only for
            // the 401 check and the offline flag.
            val r = runCatching {
                QueueDrainer(store, ApiUplink(apiInst)).drainOnce()
            }
            // A 401 drops the cached api so the next pass restores the session.
            if ((r.exceptionOrNull() as? ApiException)?.status == 401) {
                api = null
            }
            val summary = r.getOrNull()
            // A failed drain gives no summary, so the notification then shows offline.
            val offline = summary?.offline ?: true
            val counts = runCatching { store.countByState() }.getOrNull().orEmpty()
            // The counts for every state are summed. If counting throws, the map is empty and
            // pending is 0.
            val pending = counts.values.sum()
            updateNotification(offline, pending)
            delay(5_000)
        }
    }

    /**
     * The offline text leaves out the count, so the pending number appears only while online.
     */
    private fun updateNotification(offline: Boolean, pending: Int) {
        val text = if (offline) {
            "Offline — will file when the connection returns"
        } else {
            "Online — $pending sale(s) on this till"
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIF_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        val channelId = "queue-sync"
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created on the first call only and reused after that.
        if (nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(NotificationChannel(
                channelId, "Sale syncing", NotificationManager.IMPORTANCE_LOW,
            ))
        }
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("QF Tax is syncing sales")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val NOTIF_ID = 4201

        fun start(context: Context) {
            context.startForegroundService(Intent(context, QueueSyncService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, QueueSyncService::class.java))
        }
    }
}
