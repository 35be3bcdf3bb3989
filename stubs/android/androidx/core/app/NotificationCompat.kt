// Stand-in for androidx.core.app.NotificationCompat (Google's AAR is not reachable here): the Builder setters
// QueueSyncService calls, building an android.app.Notification.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/**
 * Only these setters exist here; androidx's real NotificationCompat.Builder offers many more, such
 * as setPriority.
 */
object NotificationCompat {
    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun build(): Notification = builder.build()
    }
}
