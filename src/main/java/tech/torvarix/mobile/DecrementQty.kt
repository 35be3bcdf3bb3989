/*
 * Callback that replaces the shared quantity text with step(current text, -1) each time it is
 * called.
 */
package tech.torvarix.mobile

import androidx.compose.runtime.MutableState

internal class DecrementQty constructor(
  private val qty: MutableState<String>,
) : Function0<Unit> {
  operator override fun invoke(): Unit {
    qty.value = step(qty.value, -1)
  }
}
