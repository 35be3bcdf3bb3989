package tech.torvarix.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A token answer from the server: the access token, the refresh token, and
 *  how long the access token lasts. */
@Serializable
data class Session(
  @SerialName("access_token") val accessToken: String,
  @SerialName("refresh_token") val refreshToken: String = "",
  @SerialName("expires_in") val expiresIn: Int = 0,
)
