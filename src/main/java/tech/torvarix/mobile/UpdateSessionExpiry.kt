package tech.torvarix.mobile

import tech.torvarix.core.SessionStore

/** Stores [expiresAt] in the saved session. Best-effort:
 *  no-ops without a session. */
suspend fun updateSessionExpiry(expiresAt: Long?) = runCatching {
    // Load or save failures land in the returned Result; a null expiresAt is written as-is.
    SessionStore.load()?.let { SessionStore.save(it.copy(expiresAt = expiresAt)) }
}
