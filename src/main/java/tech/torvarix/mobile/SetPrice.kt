/*
 * Callback that stores each new price text in the shared price state as given.
 */
package tech.torvarix.mobile

import androidx.compose.runtime.MutableState

internal class SetPrice constructor(
  private val price: MutableState<String>,
) : Function1<String, Unit> {
  operator override fun invoke(it: String): Unit {
    price.value = it
  }
}
