package tech.torvarix.mobile

import kotlin.collections.emptyList
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.Item

/** The catalog, or empty. */
suspend fun fetchItems(api: TorvarixApi): List<Item> = runCatching { api.items() }.getOrElse { emptyList() }
