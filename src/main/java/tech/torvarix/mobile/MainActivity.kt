/*
 * Starts the till app and keeps all of its state. MainActivity sets up the session store and
 * edge-to-edge drawing, then composes TillApp. TillApp holds every value in remembered Compose
 * state and picks a screen from the string `screen` ("login", "sell", "queue" or "receipt"). At
 * start it tries to restore a saved session, reads the local sale queue every 4 seconds, and
 * clears any banner after 5 seconds. Signing in fills the state and starts QueueSyncService.
 * Signing out stops the service, clears SessionStore and resets every field back to the login
 * screen.
 */
package tech.torvarix.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import tech.torvarix.core.SessionStore
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.torvarix.core.AndroidDeviceId
import tech.torvarix.core.AndroidDeviceInfo
import tech.torvarix.core.AndroidLocalStore
import tech.torvarix.core.ApiException
import tech.torvarix.core.AuthController
import tech.torvarix.core.Business
import tech.torvarix.core.ClientRow
import tech.torvarix.core.Item
import tech.torvarix.core.Me
import tech.torvarix.core.Org
import tech.torvarix.core.OrgScope
import tech.torvarix.core.QueuedSale
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.restoreSession
import tech.torvarix.ui.Banner
import tech.torvarix.ui.Qf
import tech.torvarix.ui.QfIcons
import tech.torvarix.ui.QfShapes
import tech.torvarix.ui.QfTheme
import tech.torvarix.ui.Tone

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialize the session store before setting the content.
        SessionStore.init(applicationContext)
        // Light status bar icons over a transparent status bar.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(0))
        // QfTheme wraps TillApp, so every screen below draws with the app's theme.
        setContent { QfTheme { TillApp() } }
    }
}

@Composable
fun TillApp() {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when TillApp leaves the composition.
    val scope = rememberCoroutineScope()
    // Kept across recompositions so the device identity and the local store are created once per
    // composition of TillApp.
    val device = remember { AndroidDeviceId.get(context) }
    val store = remember { AndroidLocalStore(context) }
    val deviceInfo = remember { AndroidDeviceInfo(context) }
    // The lambda captures the remembered deviceInfo and device, so every sign-in through this
    // controller reports the same device.
    val auth = remember { AuthController { deviceInfo.hello(device, "app") } }

    // The server this copy of the app talks to, baked in at build time — testers
    // enter nothing.
    val baseUrl = remember { BuildConfig.TORVARIX_BASE_URL.ifBlank { "https://server.example" } }
    // The same address signs in from here so sign-in and the data calls can never
    // end up pointing at different servers.
    val authApi = remember { TorvarixApi(baseUrl = baseUrl) }

    // A null api means no session. The TopBar's tenant-switch action does nothing while it is
    // null.
    var api by remember { mutableStateOf<TorvarixApi?>(null) }
    // The State holders for me, business, items, actingTenant and banner are kept alongside their
    // delegated vars, so switchActingTenant can write them directly.
    val meState = remember { mutableStateOf<Me?>(null) }
    var me by meState
    val businessState = remember { mutableStateOf<Business?>(null) }
    var business by businessState
    val itemsState = remember { mutableStateOf(emptyList<Item>()) }
    var items by itemsState
    // The cashier's client organizations.
    var clients by remember { mutableStateOf(emptyList<ClientRow>()) }
    val actingTenantState = remember { mutableStateOf<Long?>(null) }
    var actingTenant by actingTenantState
    // The starting value is "login". The restore effect, a sign-in or the bottom nav change it
    // later.
    var screen by remember { mutableStateOf("login") }
    // The first read of the queue happens once, on the calling thread, when the value is first
    // remembered. Later reads come from the polling effect and refreshQueue.
    var queue by remember { mutableStateOf(store.all()) }
    // This is the sale the receipt screen shows. If it is null while screen is "receipt", the
    // content area stays empty.
    var viewing by remember { mutableStateOf<QueuedSale?>(null) }
    val bannerState = remember { mutableStateOf<String?>(null) }
    var banner by bannerState

    // The organizations the TopBar offers: the clients' real names and real PINs
    // when there are any, else just the signed-in business.
    val orgScope = remember(clients, business) {
        val all =
            if (clients.isNotEmpty()) {
                clients.map { c ->
                    Org(c.tenantId, c.name, c.taxPin)
                }
            } else {
                listOfNotNull(business?.let { b ->
                    Org(null, b.name, b.taxPin)
                })
            }
        // The active org is the first whose PIN equals the business PIN, ignoring case, so a PIN
        // that differs only in letter case still matches. It is null when there is no business or
        // no PIN matches.
        val active =
            business?.let { b ->
                all.firstOrNull { o ->
                    o.pin.equals(b.taxPin, ignoreCase = true)
                }
            }
        OrgScope(all, active)
    }

    // Restore a saved session, if there is one, and go straight to selling.
    LaunchedEffect(Unit) {
        // If restoring throws or returns null, the effect ends here and the login screen stays.
        val restored = runCatching { restoreSession() }.getOrNull() ?: return@LaunchedEffect
        api = restored
        // Each fetch is wrapped on its own, so one failed call leaves only its field null or empty
        // and does not stop the rest.
        me = runCatching { restored.me() }.getOrNull()
        business = runCatching { restored.business() }.getOrNull()
        items = runCatching { restored.items() }.getOrNull() ?: emptyList()
        clients = runCatching { restored.clients() }.getOrNull() ?: emptyList()
        // Unlike a fresh sign-in, which resets the tenant to null, a restored session keeps the
        // tenant it was acting as.
        actingTenant = restored.actTenant
        // File the queued sales in the background, as a fresh sign-in does.
        QueueSyncService.start(context)
        screen = "sell"
    }

    // Poll the local queue so the screen reflects what the sync service has filed.
    LaunchedEffect(Unit) {
        // Runs every 4 seconds for as long as TillApp stays composed, and is cancelled with it.
        while (true) {
            // The read happens before the delay, so the first refresh is immediate and each later
            // one follows 4 seconds after the last.
            queue = withContext(Dispatchers.IO) { store.all() }
            delay(4_000)
        }
    }

    // Keyed on the message. A new message restarts the effect and cancels the old delay, so each
    // message gets a full 5 seconds. Setting the same message again does not restart it.
    LaunchedEffect(banner) {
        if (banner != null) {
            delay(5_000)
            banner = null
        }
    }

    // Returning early keeps the rest of the UI out of the composition, while the effects above
    // keep running.
    if (screen == "login") {
        LoginScreen(
            onSignIn = { email, password ->
                if (baseUrl.isBlank()) "This copy of QF Tax has no server set yet, so it cannot sign in. Ask for an updated build."
                else try {
                    // Sign-in runs on the IO dispatcher. Only after it returns does the state get
                    // set, and then the lambda returns null to mark success.
                    val result =
                        withContext(Dispatchers.IO) { auth.signIn(baseUrl, email, password) }
                    api = result.api
                    me = result.me
                    business = result.business
                    items = result.items
                    clients = result.clients
                    actingTenant = null
                    // Start filing queued sales in the background.
                    QueueSyncService.start(context)
                    screen = "sell"
                    null
                } catch (e: Throwable) {
                    signInError(e)
                }
            },
            onForgot = { email ->
                if (baseUrl.isBlank()) "This copy of QF Tax has no server set yet, so it cannot sign in. Ask for an updated build."
                else try {
                    // Password recovery goes through authApi, because no signed-in api exists yet.
                    withContext(Dispatchers.IO) { authApi.forgotPassword(email) }
                    null
                } catch (e: Throwable) {
                    signInError(e)
                }
            },
            onReset = { email, code, password ->
                if (baseUrl.isBlank()) "This copy of QF Tax has no server set yet, so it cannot sign in. Ask for an updated build."
                else try {
                    withContext(Dispatchers.IO) { authApi.resetPassword(email, code, password) }
                    null
                } catch (e: Throwable) {
                    signInError(e)
                }
            },
        )
        return
    }

    // The Box lets the Toast float over the column. Its 96dp bottom padding keeps it above the
    // bottom nav.
    Box(Modifier.fillMaxSize().imePadding()) {
    Column(Modifier.fillMaxSize()) {
        TopBar(
            business,
            me,
            orgScope,
            actingTenant,
            { t ->
                val a = api
                if (a != null) scope.launch {
                    try {
                        switchActingTenant(a, t, actingTenantState, meState, businessState, itemsState, bannerState)
                    } catch (e: Throwable) {
                        banner = e.message
                    }
                }
            },
            {
                // Sign-out stops the sync service and clears the stored session before resetting
                // the in-memory state. Only after that does the screen return to login.
                api = null
                QueueSyncService.stop(context)
                // End the session, not just this screen's copy of it.
                SessionStore.clear()
                me = null
                business = null
                items = emptyList()
                clients = emptyList()
                actingTenant = null
                banner = null
                viewing = null
                screen = "login"
            },
        )

        // The sandbox banner appears only when business.mode is exactly "TEST". A null business
        // hides it.
        if (business?.mode == "TEST") {
            Banner("TEST MODE — KRA sandbox, not real returns", Tone.Working)
        }

        // weight(1f) gives the screens whatever height is left between the top bar, the optional
        // banner and the bottom nav.
        Box(Modifier.weight(1f)) {
            when (screen) {
                "sell" -> SellScreen(items, device) { tin, payload, total ->
                    withContext(Dispatchers.IO) { enqueueSale(store, tin, payload, total) }
                    refreshQueue(scope, store) { queue = it }
                    banner = "Sale captured — it will file on its own"
                    screen = "queue"
                }

                "queue" -> QueueScreen(queue, {
                    // The first lambda reloads the list. The trailing lambda opens the tapped
                    // sale's receipt.
                    refreshQueue(scope, store) { queue = it }
                }) {
                    viewing = it
                    screen = "receipt"
                }

                "receipt" ->
                    viewing?.let { q ->
                        ReceiptScreen(q, business, api, store) {
                            // Closing the receipt returns to the queue and reloads it, so changes
                            // made on the receipt show up.
                            viewing = null
                            screen = "queue"
                            refreshQueue(scope, store) { queue = it }
                        }
                    }
            }
        }

        // The bottom nav reports the chosen screen name, and that name becomes `screen` directly.
        BottomNav(screen) { screen = it }
    }
        // The banner floats over the screen rather than pushing it, so nothing
        // jumps.
        banner?.let { message ->
            Toast(
                message,
                Modifier.align(Alignment.BottomCenter)
                    .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 96.dp),
            )
        }
    }
}

private fun refreshQueue(
    scope: CoroutineScope,
    store: AndroidLocalStore,
    set: (List<QueuedSale>) -> Unit,
) {
    // The store is read on IO, and the result is handed to `set` back in the scope's own context,
    // where Compose state can be written.
    scope.launch { withContext(Dispatchers.IO) { store.all() }.let(set) }
}

/** What actually went wrong, said in words. */
fun signInError(e: Throwable): String =
    when {
        // The same answer for a wrong email and a wrong password.
        e is ApiException && e.status == 401 -> "Wrong email or password."
        // This case is checked after the 401 case, so every other API error shows the server's
        // message, or "Sign-in failed." when there is none.
        e is ApiException -> e.message ?: "Sign-in failed."
        // Other failures are matched by substrings of the exception message, ignoring case. For
        // example, a message containing "Read timeout" falls to the next case.
        e.message?.contains("Unable to resolve host", ignoreCase = true) == true ->
            "Can't reach that server — check the address and your connection."
        e.message?.contains("timeout", ignoreCase = true) == true ->
            "The server took too long to respond. Try again."
        else -> e.message ?: "Sign-in failed."
    }

/**
 * The save receipt. It owns its own life rather than living inside the layout:
 * put it in the column and it would hold space after it had gone.
 */
@Composable
private fun Toast(text: String, modifier: Modifier = Modifier) {
    // The toast is drawn as a dark surface with an 8dp shadow, so it stands out over whatever
    // screen lies beneath it.
    Surface(
        modifier = modifier,
        shape = QfShapes.control,
        color = Qf.nav,
        shadowElevation = 8.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The check mark sits in a 20dp circle tinted with the accent at 18% alpha. Its
            // content description is null, so screen readers read only the text.
            Box(
                Modifier.size(20.dp)
                    .clip(CircleShape)
                    .background(Qf.navAccent.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) { Icon(QfIcons.Check, null, Modifier.size(13.dp), Qf.navAccent) }
            Spacer(Modifier.width(10.dp))
            Text(
                text,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
