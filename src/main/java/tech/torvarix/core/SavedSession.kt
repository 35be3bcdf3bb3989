package tech.torvarix.core

import kotlinx.serialization.Serializable

/** What is kept between launches so a sign-in can be resumed: the server it
 *  belongs to, the refresh token, the active tenant if any, and the e-mail. */
@Serializable
data class SavedSession(
  val baseUrl: String,
  val refreshToken: String,
  val actTenant: Long? = null,
  val email: String = "",
  val updatedAt: Long? = null,
)
