/*
 * Callback that stores each new customer text in the shared customer state as given.
 */
package tech.torvarix.mobile

import androidx.compose.runtime.MutableState

internal class SetCustomer constructor(
  private val customer: MutableState<String>,
) : Function1<String, Unit> {
  operator override fun invoke(it: String): Unit {
    customer.value = it
  }
}
