package tech.torvarix.mobile

import tech.torvarix.core.AuthController
import tech.torvarix.core.SignInResult

/** Authenticates and reports the outcome. */
suspend fun signInForResult(
    controller: AuthController,
    baseUrl: String,
    email: String,
    password: String,
): SignInResult = controller.signIn(baseUrl, email, password)
