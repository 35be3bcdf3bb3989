/*
 * Turns a per-item grid span function into one that takes a position, as lazy grid span callbacks
 * expect.
 */
package tech.torvarix.mobile

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import tech.torvarix.core.Item

class ItemSpanLambda constructor(
  private val span: (LazyGridItemSpanScope, Item) -> GridItemSpan,
  private val items: List<Item>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  /**
   * The scope is passed through unchanged; only the index is swapped for the item at that
   * position.
   */
  operator override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
    return span(scope, items[index])
  }
}
