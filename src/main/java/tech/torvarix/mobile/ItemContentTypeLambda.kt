/*
 * Turns a per-item content type function into a per-index one by looking up items[index] first.
 */
package tech.torvarix.mobile

import tech.torvarix.core.Item

class ItemContentTypeLambda constructor(
  private val contentType: (Item) -> Any?,
  private val items: List<Item>,
) : Function1<Int, Any?> {
  operator override fun invoke(index: Int): Any? = contentType(items[index])
}
