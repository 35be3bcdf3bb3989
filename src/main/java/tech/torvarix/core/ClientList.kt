/*
 * Wraps client rows for serialization; a missing clients field decodes as an empty list.
 */
package tech.torvarix.core

import kotlinx.serialization.Serializable

@Serializable
data class ClientList(val clients: List<ClientRow> = emptyList())
