package tech.torvarix.mobile

import tech.torvarix.core.AndroidLocalStore

/**
 * Queues a sale in the local store and returns the id of the stored row.
 */
suspend fun enqueueSale(
    store: AndroidLocalStore,
    tin: String,
    payload: String,
    total: String,
): Long = store.enqueue(tin, payload, total, "")
