/*
 * Callback that sets the shared editing flag to true; it never sets it back.
 */
package tech.torvarix.mobile

import androidx.compose.runtime.MutableState

internal class SetEditing constructor(
  private val editing: MutableState<Boolean>,
) : Function0<Unit> {
  operator override fun invoke(): Unit {
    editing.value = true
  }
}
