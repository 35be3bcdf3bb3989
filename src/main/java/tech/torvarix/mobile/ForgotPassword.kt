package tech.torvarix.mobile

import tech.torvarix.core.TorvarixApi

/** Step one of reset: ask the backend to start a password reset for [email]. */
suspend fun forgotPassword(authApi: TorvarixApi, email: String) {
    // Not wrapped in runCatching, so any API failure reaches the caller.
    authApi.forgotPassword(email)
}
