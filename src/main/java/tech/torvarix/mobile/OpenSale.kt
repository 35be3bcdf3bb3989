package tech.torvarix.mobile

import tech.torvarix.core.QueuedSale

/**
 * Click action for one row of the sales list: hands its sale to [onOpen].
 */
internal class OpenSale(
    private val onOpen: (QueuedSale) -> Unit,
    private val sale: QueuedSale
) : () -> Unit {
    /**
     * Opens the sale that was captured when this row's action was built.
     */
    override fun invoke() {
        onOpen(sale)
    }
}
