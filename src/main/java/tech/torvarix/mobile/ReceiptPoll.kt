package tech.torvarix.mobile

import androidx.compose.runtime.MutableState

import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.LocalStore
import tech.torvarix.core.QueuedSale
import tech.torvarix.core.ReceiptPoller
import tech.torvarix.core.ReceiptView

/**
 * Polls until the sale is signed, pushing each fetched view into
 * [viewState] so the UI updates.
 */
internal suspend fun pollReceipt(
    api: TorvarixApi,
    store: LocalStore,
    queued: QueuedSale,
    viewState: MutableState<ReceiptView?>,
) {
    // The callback may fire several times; each fetched view replaces the previous state value.
    ReceiptPoller(api, store).pollUntilSigned(queued) { view ->
        viewState.value = view
    }
}
