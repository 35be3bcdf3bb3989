/*
 * Holds one serializable key record; every field has a default, so entries missing from the input
 * still decode.
 */
package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VaultKey(
    val id: Long = 0L,
    val mode: String = "",
    val masked: String = "",
    val state: String = "",
    @SerialName("in_use") val inUse: Boolean = false,
)
