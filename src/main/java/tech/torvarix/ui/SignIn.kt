/*
 * A Compose card that moves one user through three steps: signing in, asking for a reset code by
 * email, and entering that code with a new password. SignInCard keeps all typed text, the current
 * step and the error, notice and busy flags in remembered state, and the step picks both the
 * heading and the form shown. Every submit passes through runBusy, which launches the caller's
 * suspend callback in the composition's scope and lets only one run at a time. A non-null result
 * from any callback is shown as an error. A null result from either reset callback moves to the
 * next step with a notice.
 */
package tech.torvarix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.LocalTextStyle
import kotlinx.coroutines.launch
import tech.torvarix.core.EmailAddress

/**
 * The sign-in card: sign in, request a reset code, or enter that code with a new password.
 */
@Composable
fun SignInCard(
    title: String,
    subtitle: String,
    onSignIn: suspend (email: String, password: String) -> String?,
    onForgot: suspend (email: String) -> String?,
    /** A failure returns its message; success returns null. */
    onReset: suspend (email: String, code: String, newPassword: String) -> String?,
    modifier: Modifier = Modifier,
    /** Drawn above the heading. */
    header: @Composable ColumnScope.() -> Unit = {},
) {
    // Starts at SignIn; only goTo and a successful requestCode or setPassword change it.
    var step by remember { mutableStateOf(Step.SignIn) }

    // One email value serves all three steps, so the reset flow reuses what was typed for sign-in;
    // EmailField strips spaces, and it is trimmed again before each callback.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Holds the reset code, at most six digits because of the filter in the EnterCode field.
    var secret by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }

    // Shown as a Bad callout; cleared when runBusy starts a call and when goTo switches step.
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    /** Only inspect what has been typed once the field has been offered for judgement. */
    var emailTried by remember { mutableStateOf(false) }
    // The scope belongs to this composition, so leaving it cancels an in-flight call; the finally
    // in runBusy still resets busy.
    val scope = rememberCoroutineScope()
    // Stays null until a submit sets emailTried, so a half-typed address such as "a@" shows no
    // problem while it is still being typed.
    val emailProblem = if (emailTried && !EmailAddress.isValid(email)) EmailAddress.PROBLEM else null

    // Runs one call at a time, clearing the error and holding [busy] while it is in flight.
    fun runBusy(work: suspend () -> Unit) {
        // A second tap while a call is running is dropped, not queued.
        if (busy) return
        // Set before launching so the buttons are already disabled on the next recomposition,
        // before the coroutine starts.
        busy = true
        scope.launch {
            error = null
            // The finally resets busy even when work throws or is cancelled; the exception itself
            // is not caught here.
            try { work() } finally { busy = false }
        }
    }

    // Clears both messages so text from one step never carries into another; requestCode and
    // setPassword assign step directly so they can set their own notice.
    fun goTo(s: Step) {
        error = null
        notice = null
        step = s
    }

    // The caller's header is drawn first, above the heading for the current step.
    Panel(modifier, PaddingValues(32.dp)) {
        header()

        when (step) {
            Step.SignIn -> {
                Text(
                    title,
                    modifier = Modifier.fillMaxWidth(),
                    color = Qf.ink,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    subtitle,
                    modifier = Modifier.fillMaxWidth(),
                    color = Qf.inkFaint,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Step.RequestCode -> {
                Text(
                    "Reset your password",
                    modifier = Modifier.fillMaxWidth(),
                    color = Qf.ink,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Enter the email you sign in with. We'll send a 6-digit code to it.",
                    modifier = Modifier.fillMaxWidth(),
                    color = Qf.inkFaint,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Step.EnterCode -> {
                Text(
                    "Enter your code",
                    modifier = Modifier.fillMaxWidth(),
                    color = Qf.ink,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "Then choose a new password. Signing in with it ends every other session on this account.",
                    modifier = Modifier.fillMaxWidth(),
                    color = Qf.inkFaint,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        Spacer(Modifier.height(18.dp))

        // Notice and error can both show, for example a failed sign-in right after "Password
        // changed", because runBusy clears only the error.
        notice?.let {
            Callout(it, Tone.Ok, Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
        }
        error?.let {
            Callout(it, Tone.Bad, Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
        }

        // The button only checks that the email is not blank, so a tap with a malformed address
        // sets emailTried and shows the problem without calling onSignIn.
        fun signIn() {
            emailTried = true
            if (EmailAddress.isValid(email) && password.isNotEmpty()) runBusy {
                // A null result changes nothing on this card.
                onSignIn(email.trim(), password)?.let { error = it }
            }
        }

        fun requestCode() {
            emailTried = true
            // Setting emailTried first makes the problem text appear for an invalid address, and
            // no request is sent.
            if (!EmailAddress.isValid(email)) return
            runBusy {
                val problem = onForgot(email.trim())
                if (problem != null) {
                    error = problem
                } else {
                    // The notice reads the same whether or not the address has an account.
                    notice = "If ${email.trim()} has an account, a 6-digit code is on its way. It expires in 15 minutes."
                    // Clears any earlier code and new password, so "Send a new code" from
                    // EnterCode also starts with empty fields.
                    secret = ""
                    newPassword = ""
                    step = Step.EnterCode
                }
            }
        }

        fun setPassword() {
            // Needs exactly six digits and a non-empty password; the email is not checked again
            // and is reused from the earlier step.
            if (secret.length == 6 && newPassword.isNotEmpty()) {
                runBusy {
                    val problem = onReset(email.trim(), secret, newPassword)
                    if (problem != null) {
                        error = problem
                    } else {
                        // The email is kept and the password emptied, so the user only has to type
                        // the new password to sign in.
                        password = ""
                        secret = ""
                        newPassword = ""
                        notice = "Password changed. Sign in with your new password."
                        step = Step.SignIn
                    }
                }
            }
        }

        when (step) {
            Step.SignIn -> {
                // Typing clears the notice, which removes "Password changed" once the user edits
                // the address; ImeAction.Next leaves the done action empty.
                EmailField(email, { email = it; notice = null }, emailProblem, ImeAction.Next) {}
                Spacer(Modifier.height(10.dp))
                PasswordField(password, { password = it }, "Password", { signIn() })
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    // Resetting emailTried keeps a problem found on sign-in from showing at once
                    // on the reset step.
                    QfTextButton(onClick = { emailTried = false; goTo(Step.RequestCode) }) { Text("Forgot password?") }
                }
                Spacer(Modifier.height(6.dp))
                QfButton(
                    onClick = { signIn() },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
                ) { Text(if (busy) "Signing in…" else "Sign in") }
            }

            Step.RequestCode -> {
                EmailField(email, { email = it }, emailProblem, ImeAction.Done, { requestCode() })
                Spacer(Modifier.height(18.dp))
                QfButton(
                    onClick = { requestCode() },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !busy && email.isNotBlank(),
                ) { Text(if (busy) "Sending…" else "Send code") }
                Spacer(Modifier.height(6.dp))
                QfTextButton(onClick = { goTo(Step.SignIn) }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text("Back to sign in")
                }
            }

            Step.EnterCode -> {
                // The code is digits only and six of them; accept a pasted one whole.
                OutlinedTextField(
                    value = secret,
                    onValueChange = { raw ->
                        val digits = raw.filter { it.isDigit() }
                        secret = if (digits.length > 6 && raw.count { !it.isDigit() } <= 2) digits.takeLast(6) else digits.take(6)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = LocalTextStyle.current.copy(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 6.sp),
                    label = { Text("6-digit code") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Next),
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                // The keyboard's Done action submits the same way the button does.
                PasswordField(newPassword, { newPassword = it }, "New password", { setPassword() })
                Spacer(Modifier.height(16.dp))
                QfButton(
                    onClick = { setPassword() },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !busy && secret.length == 6 && newPassword.isNotEmpty(),
                ) { Text(if (busy) "Changing…" else "Change password") }
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    QfTextButton(onClick = { goTo(Step.SignIn) }) { Text("Back to sign in") }
                    // Sends through requestCode again; on success the step stays EnterCode with a
                    // fresh notice and empty code and password fields.
                    QfTextButton(onClick = { requestCode() }, enabled = !busy) { Text("Send a new code") }
                }
            }
        }
    }
}

/**
 * SignIn is the starting step; RequestCode leads to EnterCode, and EnterCode returns to SignIn on
 * success.
 */
private enum class Step { SignIn, RequestCode, EnterCode }

@Composable
private fun EmailField(value: String, onChange: (String) -> Unit, problem: String?, next: ImeAction, done: () -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.replace(" ", "")) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Email") },
        isError = problem != null,
        supportingText = problem?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = next),
        keyboardActions = KeyboardActions(onDone = { done() }),
        singleLine = true,
    )
}

@Composable
private fun PasswordField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    done: () -> Unit,
    supporting: String? = null,
    isError: Boolean = false,
) {
    // Each field keeps its own show or hide flag, starting hidden, and the two password fields
    // toggle separately.
    var shown by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = { shown = !shown }) {
                Text(if (shown) "Hide" else "Show")
            }
        },
        supportingText = supporting?.let { { Text(it) } },
        isError = isError,
        visualTransformation = if (shown) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { done() }),
        singleLine = true,
    )
}
