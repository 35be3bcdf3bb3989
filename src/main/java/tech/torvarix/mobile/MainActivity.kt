package tech.torvarix.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import tech.torvarix.core.SessionStore

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize the session store before setting the content.
        SessionStore.init(applicationContext)
        // Light status bar icons over a transparent status bar.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(0))
        // Content draws behind the status bar, so each screen applies the status-bar inset itself,
        // as the login header does.
        setContent { TillApp() }
    }
}
