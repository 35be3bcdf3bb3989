package tech.torvarix.core

/** Shared sign-in sequence: login → register device → save session → load /me + business +
 *  items + clients. The caller supplies the device [hello] metadata. */
class AuthController(private val hello: () -> Map<String, String>) {

    suspend fun signIn(baseUrl: String, email: String, password: String): SignInResult {
        val api = TorvarixApi(baseUrl)
        val session = api.login(email, password)
        runCatching { api.registerDevice(hello()) }            // a failed registration does not block sign-in
        // Saved before /me, so if /me then fails the session stays stored; actTenant starts null.
        SessionStore.save(SavedSession(baseUrl, session.refreshToken, null, email))
        // Only login and /me failures reach the caller; the other loads fall back to null or empty
        // lists.
        val me = api.me()
        val business = runCatching { api.business() }.getOrNull()
        val items = runCatching { api.items() }.getOrElse { emptyList() }
        val clients = runCatching { api.clients() }.getOrElse { emptyList() }
        return SignInResult(api, me, business, items, clients)
    }
}
