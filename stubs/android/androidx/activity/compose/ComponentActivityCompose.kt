// Stand-in for androidx.activity.compose.setContent (Google's AAR is not reachable here): nothing is drawn on
// the Android side; the content is kept on the activity with LocalContext provided, and a host shows it.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    composeContent = { CompositionLocalProvider(LocalContext provides activity) { content() } }
}
