package tech.torvarix.core

/** Everything a sign-in brings back: a ready `TorvarixApi` plus its snapshot. */
data class SignInResult(
  val api: TorvarixApi,
  val me: Me,
  val business: Business?,
  val items: List<Item>,
  val clients: List<ClientRow>,
)
