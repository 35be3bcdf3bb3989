package tech.torvarix.mobile

import tech.torvarix.core.Business
import tech.torvarix.core.TorvarixApi

/** The business profile, or null. */
suspend fun fetchBusiness(api: TorvarixApi): Business? = runCatching { api.business() }.getOrNull()
