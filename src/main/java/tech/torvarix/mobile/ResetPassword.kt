package tech.torvarix.mobile

import tech.torvarix.core.TorvarixApi

/** Step two of reset: redeem [code] to set a new [password]. */
suspend fun resetPassword(authApi: TorvarixApi, email: String, code: String, password: String) {
    // Any failure here is thrown to the caller, not swallowed.
    authApi.resetPassword(email, code, password)
}
