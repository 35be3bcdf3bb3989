package tech.torvarix.core

import kotlinx.serialization.Serializable

/** What is kept between launches so a sign-in can be resumed: the server it
 *  belongs to, the refresh token, the active tenant if any, the e-mail, and
 *  when the session expires. */
@Serializable
data class SavedSession(
  val baseUrl: String,
  val refreshToken: String,
  val actTenant: Long? = null,
  val email: String = "",
  val expiresAt: Long? = null,
)
