package tech.torvarix.ui

/**
 * Private to this file, so no other file can refer to these steps.
 */
private enum class Step { SignIn, RequestCode, EnterCode }
