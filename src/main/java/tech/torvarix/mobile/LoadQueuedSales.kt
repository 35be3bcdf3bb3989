package tech.torvarix.mobile

import tech.torvarix.core.AndroidLocalStore
import tech.torvarix.core.QueuedSale

/** The offline-queued sales. */
suspend fun loadQueuedSales(store: AndroidLocalStore): List<QueuedSale> = store.all()
