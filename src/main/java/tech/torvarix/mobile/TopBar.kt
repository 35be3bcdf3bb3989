/*
 * Draws the app's top bar and bottom navigation bar in Jetpack Compose. TopBar shows the business
 * name, a subtitle built from its tax PIN and mode, and an overflow menu with the signed-in user,
 * an org switcher and sign out. Choosing a menu entry closes the menu before calling the caller's
 * callback. BottomNav picks the highlighted tab from a screen string and reports taps through go.
 * The only state kept here is whether the menu is open; the caller owns the acting tenant and
 * current screen and must recompose with new values.
 */
package tech.torvarix.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.torvarix.core.Business
import tech.torvarix.core.Me
import tech.torvarix.core.Org
import tech.torvarix.core.OrgScope
import tech.torvarix.ui.Qf
import tech.torvarix.ui.QfIcons
import tech.torvarix.ui.QfMark

@Composable
fun TopBar(
    business: Business?,
    me: Me?,
    orgs: OrgScope,
    actingTenant: Long?,
    onActAs: (Long?) -> Unit,
    onSignOut: () -> Unit,
) {
    // Remembered so the open flag survives recomposition; it resets to closed if TopBar leaves
    // composition.
    var menuOpen by remember { mutableStateOf(false) }
    // The background comes before the status-bar inset padding, so the nav colour fills the area
    // behind the status bar while the content sits below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Qf.nav)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp, start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            QfMark(30.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all leftover width, keeping the menu button at the
            // end of the row; a long business name is ellipsized on one line.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    business?.name ?: "QF Tax",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With taxPin "A123" and mode "LIVE" this reads "A123 · Live". Any other mode,
                // including null, shows "Sandbox" when a business exists. A null taxPin leaves
                // just the mode label, and a null business gives an empty line.
                Text(
                    listOfNotNull(business?.taxPin, if (business?.mode == "LIVE") "Live" else if (business != null) "Sandbox" else null)
                        .joinToString(" · "),
                    color = Qf.navInk,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    MenuIcon(tint = Qf.navInk)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Signed-in user, shown as a non-clickable header
                    DropdownMenuItem(text = { MeLabel(me) }, onClick = {}, enabled = false)
                    // The switcher appears only when there are at least two orgs; otherwise the
                    // menu holds just the user header and sign out.
                    if (orgs.orgs.size > 1) {
                        HorizontalDivider()
                        // Each entry closes the menu, then passes its tenantId to onActAs, even
                        // when that org is already the acting one.
                        orgs.orgs.forEach { org ->
                            DropdownMenuItem(text = { OrgLabel(org, actingTenant) }, onClick = {
                                menuOpen = false
                                onActAs(org.tenantId)
                            })
                        }
                    }
                    HorizontalDivider()
                    DropdownMenuItem(text = { SignOutLabel() }, onClick = {
                        menuOpen = false
                        onSignOut()
                    }, leadingIcon = { SignOutIcon() })
                }
            }
        }
    }
}

// ---- Bottom nav ----

@Composable
fun BottomNav(screen: String, go: (String) -> Unit) {
    // Zero tonal elevation keeps the bar at the plain Qf.surface colour, with no elevation tint.
    NavigationBar(containerColor = Qf.surface, tonalElevation = 0.dp) {
        // One colour set is shared by both tabs so they are styled the same way.
        val colors = NavigationBarItemDefaults.colors(
            selectedIconColor = Qf.brandStrong,
            selectedTextColor = Qf.brandStrong,
            indicatorColor = Qf.brandSoft,
            unselectedIconColor = Qf.inkFaint,
            unselectedTextColor = Qf.inkFaint,
        )
        NavigationBarItem(selected = screen == "sell", onClick = { go("sell") },
            icon = { SellIcon() }, label = { Text("Sell") }, colors = colors)
        // The receipt screen also highlights Invoices, but tapping the tab always goes to "queue".
        // Any screen string other than these leaves both tabs unselected.
        NavigationBarItem(selected = screen == "queue" || screen == "receipt", onClick = { go("queue") },
            icon = { QueueIcon() }, label = { Text("Invoices") }, colors = colors)
    }
}

@Composable
private fun MenuIcon(tint: Color) = Icon(Icons.Filled.MoreVert, contentDescription = "Menu", tint = tint)

/**
 * Falls back to "Signed in" when me or its email is null.
 */
@Composable
private fun MeLabel(me: Me?) = Text(me?.email ?: "Signed in", color = Qf.inkFaint, fontSize = 13.sp)

/** An org's name and PIN; the one acted for is marked. */
@Composable
private fun OrgLabel(org: Org, actingTenant: Long?) {
    // An org gets the check mark and bold text only when its tenantId equals actingTenant.
    val acting = org.tenantId == actingTenant
    Column {
        Text(
            (if (acting) "✓ " else "") + org.name,
            color = Qf.ink,
            fontWeight = if (acting) FontWeight.Bold else FontWeight.Normal,
        )
        Text(org.pin, color = Qf.inkFaint, fontSize = 12.sp)
    }
}

@Composable
private fun SignOutLabel() = Text("Sign out")

@Composable
private fun SignOutIcon() = Icon(QfIcons.SignOut, contentDescription = null)

@Composable
private fun SellIcon() = Icon(QfIcons.NewSale, contentDescription = null)

@Composable
private fun QueueIcon() = Icon(QfIcons.Queue, contentDescription = null)
