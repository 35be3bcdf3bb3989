// Stand-in for androidx.activity.ComponentActivity (Google's AAR is not reachable here): a plain
// android.app.Activity that keeps the Compose content handed to setContent, for the host that shows it.
package androidx.activity

import android.app.Activity
import androidx.compose.runtime.Composable

open class ComponentActivity : Activity() {
    /** The content last passed to setContent, with LocalContext provided. */
    var composeContent: (@Composable () -> Unit)? = null
        internal set
}
