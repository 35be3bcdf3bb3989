// Stand-in for androidx.core.content.ContextCompat (Google's AAR is not reachable here).
package androidx.core.content

import android.content.Context

object ContextCompat {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for [permission] in this process. */
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
