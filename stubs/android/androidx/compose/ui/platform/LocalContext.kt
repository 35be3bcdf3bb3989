// Stand-in for Jetpack Compose's Android-only LocalContext (not in Compose Multiplatform's desktop artifacts).
@file:JvmName("AndroidCompositionLocals")
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext: ProvidableCompositionLocal<Context> = staticCompositionLocalOf {
    error("CompositionLocal LocalContext not present: call setContent on a ComponentActivity")
}
