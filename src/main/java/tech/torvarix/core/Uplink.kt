package tech.torvarix.core

/**
 * Where sales are sent and read back from.
 */
interface Uplink {
    /** Sends one sale payload and returns the sale the server answers with. */
    suspend fun postSale(payloadJson: String): Sale

    /** Reads a sale back from the server by its id. */
    suspend fun getSale(serverId: Long): Sale
}
