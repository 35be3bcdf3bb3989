package tech.torvarix.mobile

import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Me

/** The authenticated user, or null. */
suspend fun fetchMe(api: TorvarixApi): Me? = runCatching { api.me() }.getOrNull()
