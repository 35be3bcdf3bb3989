package tech.torvarix.core

/** HTTP error from the API, carrying the response status. */
class ApiException(val status: Int, message: String) : Exception(message)
