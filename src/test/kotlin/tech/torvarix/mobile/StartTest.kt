/*
 * Checks that a fresh start shows the sign-in card: its title, both fields, the button and the
 * reset link.
 */
package tech.torvarix.mobile

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun freshStartShowsTheSignInCard() = onDevice {
        for (text in listOf("Sign in to this till", "Email", "Password", "Sign in", "Forgot password?")) {
            ui.onNodeWithText(text).assertExists()
        }
    }
}
