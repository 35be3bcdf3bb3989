/*
 * Singleton function that maps any item to its id field.
 */
package tech.torvarix.mobile

import tech.torvarix.core.Item

internal object ItemIdSelector: Function1<Item, Any> {
  operator override fun invoke(it: Item): Any = it.id
}
