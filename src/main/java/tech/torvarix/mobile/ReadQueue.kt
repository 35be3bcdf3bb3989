package tech.torvarix.mobile

import tech.torvarix.core.AndroidLocalStore
import tech.torvarix.core.QueuedSale

/**
 * Reads the queued sales from the local store using its default limit.
 */
suspend fun readQueue(store: AndroidLocalStore): List<QueuedSale> = store.all()
