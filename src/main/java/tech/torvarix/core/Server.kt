package tech.torvarix.core

/**
 * The server the app signs in to, fixed in the build.
 */
object Server {
  /** The server URL a build ships with. */
  const val DEFAULT_URL: String = "https://api.billing.example"

  /** What a build with no server in it says. */
  const val NOT_SET: String =
    "This copy of Invoicer has no server set yet, so it cannot sign in. Ask for an updated build."
}
