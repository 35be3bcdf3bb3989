// Stand-in for androidx.activity's enableEdgeToEdge and SystemBarStyle (Google's AAR is not reachable here).
package androidx.activity

import android.view.WindowInsetsController

/** How a system bar is drawn: its scrim colour and whether its icons are dark. */
class SystemBarStyle private constructor(val scrim: Int, val darkIcons: Boolean) {
    companion object {
        /** A bar over dark content: light icons on [scrim]. */
        fun dark(scrim: Int) = SystemBarStyle(scrim, darkIcons = false)
    }
}

/** Lets the content draw behind the system bars, with the status bar drawn as [statusBarStyle] says. */
fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle) {
    window.setDecorFitsSystemWindows(false)
    @Suppress("DEPRECATION")
    window.statusBarColor = statusBarStyle.scrim
    val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
    window.decorView.windowInsetsController?.setSystemBarsAppearance(if (statusBarStyle.darkIcons) light else 0, light)
}
