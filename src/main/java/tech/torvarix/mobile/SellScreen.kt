/*
 * Runs a touch point-of-sale screen: it narrows the item list to sellable entries, filters them by
 * a search box into a tappable grid, and docks a quote panel below. Tapping a card sets the
 * selected item and its price. The stepper changes the quantity through step, and the optional
 * fields edit price and customer. All of this lives in remembered Compose state, from which the
 * total is derived. The charge button passes that state to submitSale, which builds a SaleIn,
 * encodes it with the shared json instance and launches onCapture with the invoice number, JSON
 * and total.
 */
package tech.torvarix.mobile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import tech.torvarix.core.InvoiceNumber
import tech.torvarix.core.Item
import tech.torvarix.core.Money
import tech.torvarix.core.SaleIn
import tech.torvarix.core.SaleLineIn
import tech.torvarix.ui.Callout
import tech.torvarix.ui.Hint
import tech.torvarix.ui.QfButton
import tech.torvarix.ui.QfOutlinedButton
import tech.torvarix.ui.QfTextButton
import tech.torvarix.ui.Qf
import tech.torvarix.ui.QfShapes
import tech.torvarix.ui.Tone

/**
 * Shared encoder for sales. In this file it only encodes SaleIn, so ignoreUnknownKeys, which
 * affects decoding, has no effect on the output here.
 */
private val json = Json { ignoreUnknownKeys = true }

/** Sell screen — a touch grid of items, then a docked quote panel: name ± qty and a glanceable total.
 *  Tap an item → it becomes the quote; +/- tune the quantity;
 *  "Edit price/customer" reveals the rarer fields. */
@Composable
fun SellScreen(
    items: List<Item>,
    device: String,
    onCapture: suspend (String, String, String) -> Unit,
) {
    // Recomputed only when items changes, so the filter does not rerun on every keystroke or
    // quantity tap.
    val sellable = remember(items) { items.filter { it.sellable } }
    // Keyed on sellable, so a new item list resets the selection to its first entry. With no
    // sellable items it is null, which leaves the charge button disabled.
    var selected by remember(sellable) { mutableStateOf(sellable.firstOrNull()) }
    // Kept as text, not a number, and not keyed, so the quantity survives item changes. step
    // normalises it on each tap.
    var qty by remember { mutableStateOf("1") }
    // Keyed on selected, so picking another item discards a typed price and restarts at that
    // item's unitPrice, or "0" with no selection.
    var price by remember(selected) { mutableStateOf(selected?.unitPrice ?: "0") }
    var customer by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf(false) } // expose the rarer price/customer fields
    val scope = rememberCoroutineScope()
    // Trimmed, case-insensitive substring match, so "  tea " matches "Green Tea". A blank search
    // shows every sellable item.
    val shown = remember(sellable, search) {
        val q = search.trim()
        if (q.isEmpty()) sellable else sellable.filter { it.name.contains(q, ignoreCase = true) }
    }

    // Any exception from Money.multiply, for example on an empty or non-numeric price, yields
    // "0.0000" instead of failing the composition, so the button then charges the displayed zero.
    val total = remember(qty, price) { runCatching { Money.multiply(qty, price) }.getOrDefault("0.0000") }

    Column(modifier = Modifier.fillMaxSize()) {
        // With nothing sellable, the grid and quote panel are not composed at all, so no sale can
        // be submitted from this state.
        if (sellable.isEmpty()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Callout(
                    "No sellable items for this business. An item must finish registering with torvaRix first.",
                    tone = Tone.Working,
                )
            }
        } else {
            // weight(1f) gives the search box and grid all height left over after the panel,
            // keeping the panel docked at the bottom.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 16.dp)) {
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    placeholder = { Text("Search ${sellable.size} items") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                // Echoes the raw search text, including any spaces that the match itself ignored.
                if (shown.isEmpty()) {
                    Hint("Nothing matches “$search”.")
                } else {
                    // Fits as many columns of at least 150dp as the width allows. At 360dp wide,
                    // minus 32dp padding, that is 328dp, which gives two columns, since three
                    // would need 3×150+2×10=470dp.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 150.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        contentPadding = PaddingValues(bottom = 12.dp),
                    ) {
                        // Keys by item id so card identity holds while the filter changes. Ids
                        // must be unique among shown items, because lazy grids reject duplicate
                        // keys.
                        items(shown, key = { it.id }) { it ->
                            val sel = selected?.id == it.id
                            // The click also resets price explicitly, because re-tapping the
                            // already-selected item leaves the remember key unchanged. Only this
                            // assignment restores its list price after an edit.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 72.dp)
                                    .clickable { selected = it; price = it.unitPrice },
                                shape = QfShapes.control,
                                colors = CardDefaults.cardColors(
                                    containerColor = if (sel) Qf.brandSoft else Qf.surface,
                                ),
                                border = BorderStroke(if (sel) 2.dp else 1.dp,
                                    if (sel) Qf.brand else Qf.line),
                                elevation = CardDefaults.cardElevation(0.dp),
                            ) {
                            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.Center) {
                                    Text(it.name, fontWeight = FontWeight.SemiBold,
                                        fontSize = 14.sp, color = Qf.ink, maxLines = 2,
                                        overflow = TextOverflow.Ellipsis)
                                    Spacer(Modifier.height(4.dp))
                                    Text(Money.display(it.unitPrice), color = Qf.inkFaint, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            }

            // Docked quote panel — name · qty stepper · the sale button with the total.
            Surface(shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp), color = Qf.surface,
                shadowElevation = 8.dp,
            ) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Reachable only while selected is null, which happens when the first
                        // remembered selection was absent.
                        Text(selected?.name ?: "Choose an item",
                            fontWeight = FontWeight.Bold, fontSize = 16.sp, color = Qf.ink,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        Spacer(Modifier.width(10.dp))
                        // step never goes below 1, so pressing "−" at 1 leaves it at 1.
                        QfOutlinedButton(onClick = { qty = step(qty, -1) },
                            modifier = Modifier.size(40.dp), contentPadding = PaddingValues(0.dp)) { Text("−", fontSize = 18.sp) }
                        Text(qty, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = Qf.ink,
                            modifier = Modifier.widthIn(min = 40.dp).padding(horizontal = 8.dp),
                            textAlign = TextAlign.Center, maxLines = 1)
                        QfOutlinedButton(onClick = { qty = step(qty, 1) },
                            modifier = Modifier.size(40.dp), contentPadding = PaddingValues(0.dp)) { Text("+", fontSize = 18.sp) }
                    }
                    if (editing) {
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.Top) {
                            // Free text with no validation. A value Money.multiply cannot handle
                            // makes the total fall back to zero.
                            OutlinedTextField(value = price, onValueChange = { price = it },
                                label = { Text("Price (KES)") }, modifier = Modifier.weight(1f),
                                singleLine = true)
                            Spacer(Modifier.width(10.dp))
                            // A blank entry shows as Walk-in here and is sent as a null
                            // customerName.
                            OutlinedTextField(value = customer, onValueChange = { customer = it },
                                label = { Text("Customer (optional)") }, placeholder = { Text("Walk-in") },
                                modifier = Modifier.weight(1.2f), singleLine = true)
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Summary line shown while the edit fields are collapsed, so price and
                            // customer stay visible without taking space.
                            Text("${Money.display(price)} each · ${customer.ifBlank { "Walk-in" }} · VAT incl.",
                                modifier = Modifier.weight(1f), color = Qf.inkFaint, fontSize = 13.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            QfTextButton(onClick = { editing = true }) { Text("Edit price/customer", fontSize = 13.sp) }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Disabled without a selection. submitSale also returns early in that case, so
                    // both paths need a selected item.
                    QfButton(
                        onClick = {
                            submitSale(device, scope, selected, customer, qty, price, onCapture, total)
                        },
                        enabled = selected != null,
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                    ) { Text(saleLabel(total)) }
                }
            }
        }
    }
}

/**
 * Parses the trimmed text as a decimal, adds by, and clamps results below 1 to "1"; unparsable
 * text also becomes "1". "2.50" +1 gives "3.5", "1.5" −1 gives 0.5 and so "1". For "9" +1,
 * stripTrailingZeros yields 1E+1, which toPlainString prints as "10".
 */
internal fun step(qty: String, by: Int): String {
    val n = qty.trim().toBigDecimalOrNull() ?: return "1"
    val next = n + BigDecimal(by)
    return if (next >= BigDecimal.ONE) next.stripTrailingZeros().toPlainString() else "1"
}

/**
 * Builds the sale of [selected] as entered (a fresh trader invoice number, this device, today, the
 * customer when one is given) and hands its trader invoice number, JSON and [total] to [onCapture]
 * on [scope].
 */
private fun submitSale(
    device: String,
    scope: CoroutineScope,
    selected: Item?,
    customer: String,
    qty: String,
    price: String,
    onCapture: suspend (String, String, String) -> Unit,
    total: String,
) {
    // No selected item means no sale, so nothing is launched.
    val item = selected ?: return
    // saleDate is the device's local date in ISO form from LocalDate.now(). qty and price go into
    // the single line as entered strings, and the invoice number comes from InvoiceNumber.next for
    // this device.
    val sale = SaleIn(
        traderInvoiceNumber = InvoiceNumber.next(device),
        deviceId = device,
        saleDate = LocalDate.now().toString(),
        customerName = customer.trim().ifBlank { null },
        lines = listOf(SaleLineIn(item.id, qty, price)),
    )
    // Runs in the composition's coroutine scope, which is cancelled when the screen leaves
    // composition. The total passed is the one remembered at click time, including the "0.0000"
    // fallback.
    scope.launch { onCapture(sale.traderInvoiceNumber, json.encodeToString(SaleIn.serializer(), sale), total) }
}

/** The charge button's text, with the sale's total. */
private fun saleLabel(total: String): String = "Charge KES ${Money.display(total)}"
