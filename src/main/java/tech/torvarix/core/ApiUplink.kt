package tech.torvarix.core

/** [Uplink] that talks to the server through [TorvarixApi]. */
class ApiUplink(private val api: TorvarixApi) : Uplink {
    /**
     * The JSON is passed to TorvarixApi unchanged, and any exception it throws reaches the caller.
     */
    override suspend fun postSale(payloadJson: String): Sale = api.postSaleJson(payloadJson)

    override suspend fun getSale(serverId: Long): Sale = api.sale(serverId)
}
