/*
 * Draws the till's sign-in screen as one scrollable column: a gradient header holding the wordmark
 * and two lines of text, then the sign-in card. The screen keeps no state of its own. The three
 * callbacks pass unchanged to SignInCard, and each returns null on success or a message to show.
 */
package tech.torvarix.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.torvarix.ui.Qf
import tech.torvarix.ui.SignInCard
import tech.torvarix.ui.Wordmark

/** Signs in; null on success, else the message to show. */
typealias SignIn = suspend (email: String, password: String) -> String?

/** Asks for a reset code; null on success, else the message to show. */
typealias Forgot = suspend (email: String) -> String?

/** Sets a new password with a reset code; null on success, else the message to show. */
typealias ResetWithCode = suspend (email: String, code: String, newPassword: String) -> String?

/**
 * Till login: a gradient header with the wordmark and tagline, and the sign-in card
 * overlapping it slightly below.
 */
@Composable
fun LoginScreen(
    onSignIn: SignIn,
    onForgot: Forgot,
    onReset: ResetWithCode,
) {
    // The canvas colour is painted before imePadding, so it also fills the space the keyboard pads
    // out. imePadding comes before verticalScroll, so the column shrinks above the keyboard and
    // the card can still be scrolled into view.
    Column(
        Modifier
            .fillMaxSize()
            .background(Qf.canvas)
            .imePadding()
            .verticalScroll(rememberScrollState()),
    ) {
        // The gradient is painted before the status-bar inset padding, so it runs up under the
        // transparent status bar set in MainActivity while the text starts below it.
        Column(
            Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(Color(0xFF2A2380), Qf.nav)))
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(start = 24.dp, top = 28.dp, end = 24.dp, bottom = 36.dp),
        ) {
            // dark = true is passed because the wordmark sits on the dark gradient.
            Wordmark(size = 36.dp, textSize = 20, dark = true)
            Spacer(Modifier.height(28.dp))
            // The header lines use light colours because they sit on the gradient, not on the
            // canvas.
            Text(
                "KRA torvaRix invoicing that files itself.",
                color = Color.White,
                fontSize = 26.sp,
                fontWeight = FontWeight.ExtraBold,
                lineHeight = 31.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Keeps selling offline and catches up when the line returns.",
                color = Color(0xFFD6D4F0),
                fontSize = 14.sp,
            )
        }

        // The card's 16dp padding is applied before a -20dp offset, so it draws 4dp up into the
        // header's 36dp bottom padding. An offset moves only the drawing and not the layout, so
        // the column still reserves the card's unshifted space.
        SignInCard(
            title = "Sign in to this till",
            subtitle = "Use your Tillbook account email.",
            onSignIn = onSignIn,
            onForgot = onForgot,
            onReset = onReset,
            modifier = Modifier
                .padding(16.dp)
                .offset(y = (-20).dp)
                .fillMaxWidth(),
        )
    }
}
