/*
 * Draws one selectable cell of a lazy grid of items, showing the item's name and its unit price
 * formatted by Money.display. The cell reads its item by index from the shared list and compares
 * it with the shared selection state to pick highlighted or plain colors and border width. Tapping
 * the cell writes the item into the selection and copies its unit price text into the shared price
 * state, so later edits start from the item's own price.
 */
package tech.torvarix.mobile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tech.torvarix.core.Item
import tech.torvarix.core.Money
import tech.torvarix.ui.Qf
import tech.torvarix.ui.QfShapes

class SellGridItem constructor(
  private val items: List<Item>,
  private val selected: MutableState<Item?>,
  private val price: MutableState<String>,
) {
  @Composable
  operator fun invoke(
    scope: LazyGridItemScope,
    index: Int,
  ): Unit {
    val item: Item = items[index]
    // The == check uses Item's equals, so highlighting follows Item's own equality rather than
    // instance identity.
    val on: Boolean = item == selected.value
    // Selected cells get the soft brand background and a 2 dp brand border; others get the surface
    // background and a 1 dp line border.
    Column(
      modifier = Modifier.clip(shape = QfShapes.control).background(color = if (on) Qf.brandSoft else Qf.surface).border(width = if (on) 2.dp else 1.dp, color = if (on) Qf.brand else Qf.line, shape = QfShapes.control).clickable {
        // Select the item and prefill its unit price
        selected.value = item
        price.value = item.unitPrice
      }.padding(horizontal = 12.dp, vertical = 11.dp).fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // With minLines and maxLines both 2, every name takes two lines, so cells keep one height;
      // longer names end in an ellipsis.
      Text(text = item.name, modifier = Modifier, color = Qf.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp, overflow = TextOverflow.Ellipsis, maxLines = 2, minLines = 2)
      Spacer(modifier = Modifier.height(height = 4.dp))
      // The price turns the strong brand color when selected and is set in monospace so the digits
      // line up.
      Text(text = Money.display(item.unitPrice), modifier = Modifier, color = if (on) Qf.brandStrong else Qf.inkFaint, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    }
  }
}
