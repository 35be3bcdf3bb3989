/*
 * Turns a per-item key function into a per-index one by looking up items[index] first.
 */
package tech.torvarix.mobile

import tech.torvarix.core.Item

class ItemKeyLambda constructor(
  private val key: (Item) -> Any,
  private val items: List<Item>,
) : Function1<Int, Any> {
  operator override fun invoke(index: Int): Any = key(items[index])
}
