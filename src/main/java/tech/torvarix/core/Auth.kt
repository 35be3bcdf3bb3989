package tech.torvarix.core

/** Session restore. Renews the stored refresh token and returns an authed
 *  [TorvarixApi], or null when no session is stored. */
@Throws(ApiException::class)
suspend fun restoreSession(): TorvarixApi? {
    val saved = SessionStore.load() ?: return null
    val api = TorvarixApi(saved.baseUrl).apply { refreshToken = saved.refreshToken; actTenant = saved.actTenant }
    // A failed renew propagates as an exception rather than a null result.
    api.renew()
    return api
}
