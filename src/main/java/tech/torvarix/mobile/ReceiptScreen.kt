/*
 * Renders the receipt for one queued sale, preferring the server's filed sale once it has been
 * loaded and falling back to the values captured on the till until then. When both an api and a
 * server id exist, a background poll fills the view state, and recomposition then swaps in the
 * server values field by field. Each displayed value is resolved once, near the top, and used both
 * for the paper and for sharing, so the printed copy matches the screen. The private helpers only
 * style the paper or build the QR image.
 */
package tech.torvarix.mobile

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import tech.torvarix.core.Business
import tech.torvarix.core.TorvarixApi
import tech.torvarix.core.LocalStore
import tech.torvarix.core.Money
import tech.torvarix.core.QueueState
import tech.torvarix.core.QueuedSale
import tech.torvarix.core.ReceiptView
import tech.torvarix.core.Sale
import tech.torvarix.ui.Callout
import tech.torvarix.ui.QfButton
import tech.torvarix.ui.QfOutlinedButton
import tech.torvarix.ui.Qf
import tech.torvarix.ui.Tone

/**
 * The customer-facing receipt, drawn as thermal paper with the QR on white.
 *
 * Every field renders with a placeholder or the locally captured value until
 * the server has the filed sale.
 */
@Composable
fun ReceiptScreen(
    queued: QueuedSale,
    business: Business?,
    api: TorvarixApi?,
    store: LocalStore,
    onBack: () -> Unit,
) {
    // The server view is used once the sale has been filed. Until then we
    // fall back to what was captured locally.
    val view = remember(queued.localId) { mutableStateOf<ReceiptView?>(null) }

    // Keyed on localId and serverId, so the poll restarts when a queued sale first gets its server
    // id, and a key change cancels the previous poll. Because view is remembered per localId,
    // moving to a different sale starts again from null.
    LaunchedEffect(queued.localId, queued.serverId) {
        // With no api or no server id there is nothing to poll, so view stays null and every field
        // below uses local values or placeholders.
        if (api == null || queued.serverId == null) return@LaunchedEffect
        withContext(Dispatchers.IO) {
            // Any exception from polling is caught here, so a network failure leaves view at its
            // last value instead of ending the screen's coroutine with an error.
            runCatching {
                // Each tick saves the receipt to the store before view is set, so the local copy
                // already holds the server receipt when the screen switches to it.
                pollReceipt(api, store, queued, view)
            }
        }
    }

    val rec = view.value
    val sale = rec?.sale
    // Server wins once it has them; otherwise the on-device values.
    val signature = sale?.receiptSignature?.takeIf { it.isNotBlank() } ?: queued.signature
    // Blank server strings count as missing through takeIf. For example, a server internalData of
    // "" with a non-blank local value still shows the local value rather than an empty CU line.
    val internalData = sale?.internalData?.takeIf { it.isNotBlank() } ?: queued.internalData
    // The invoice number is not a string, so it falls back only on null and has no blank check.
    val kraNumber = sale?.invoiceNumber ?: queued.invoiceNumber
    // If both sources are null or blank, qrTarget is null, and that selects the "QR appears once
    // this sale reaches the server" text further down.
    val qrTarget = rec?.qrTarget?.takeIf { it.isNotBlank() } ?: queued.qrTarget?.takeIf { it.isNotBlank() }
    // Whether the receipt is signed depends only on the resolved signature. It decides both the
    // warning callout above the paper and the caption under the QR.
    val signed = !signature.isNullOrBlank()
    val ctx = LocalContext.current

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            QfOutlinedButton(onClick = onBack) { Text("Back") }
            Spacer(Modifier.weight(1f))
            StatePill(queued.state)
        }

        Spacer(Modifier.height(14.dp))

        if (!signed) {
            Callout(
                "Not signed by KRA yet. This receipt is still valid to hand over — " +
                    "it fills in automatically the moment the signature lands.",
                Tone.Working,
                Modifier.widthIn(max = 380.dp),
            )
            Spacer(Modifier.height(12.dp))
        }

        // The thermal paper: white, hairline edge and a light shadow so it
        // reads as a physical object.
        Surface(
            modifier = Modifier.widthIn(max = 340.dp).fillMaxWidth(),
            shape = RoundedCornerShape(4.dp),
            color = androidx.compose.ui.graphics.Color.White,
            shadowElevation = 4.dp,
            border = BorderStroke(1.dp, Qf.line),
        ) {
            Column(
                Modifier.padding(horizontal = 20.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Business header.
                Text(
                    business?.name ?: "—",
                    color = Qf.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "PIN: ${business?.taxPin ?: "—"}",
                    color = Qf.ink,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )

                Rule()

                // The stamp comes from the local capture time, not from the server, so this header
                // line does not change when the sale is filed.
                Text(
                    "TAX INVOICE · ${stamp(queued.capturedAt)}",
                    color = Qf.ink,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )

                Rule()

                // Line items come only from the server sale, and the queued sale supplies none.
                // Until a view arrives, this list is empty and the placeholder text is shown.
                val lines = sale?.lines.orEmpty()
                if (lines.isEmpty()) {
                    Text(
                        "Not yet filed — line detail arrives with the signature.",
                        color = Qf.inkFaint,
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // Each item takes two rows: its name, then quantity × unit price on the left
                    // with the line total pushed to the right by a weighted spacer.
                    lines.forEach { line ->
                        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                            Text(
                                line.name,
                                color = Qf.ink,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                                Text(
                                    "${line.quantity} × ${Money.display(line.unitPrice)}",
                                    color = Qf.inkFaint,
                                    fontSize = 11.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                                Spacer(Modifier.weight(1f))
                                Text(
                                    Money.display(line.lineTotal),
                                    color = Qf.ink,
                                    fontSize = 11.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                    }
                }

                Rule()

                // Subtotal and VAT exist only on the server sale, so both show a dash until it
                // arrives.
                PaperRow("Subtotal", money(sale?.taxableAmount))
                PaperRow("VAT", money(sale?.taxAmount))
                // Only the total has a local fallback, so the paper always shows an amount even
                // before filing.
                PaperRow("TOTAL", Money.display(sale?.totalAmount ?: queued.total), bold = true)

                Rule()

                // Trader's own invoice number: always shown, independent of
                // whether KRA has answered.
                Text(
                    queued.traderInvoiceNumber,
                    color = Qf.ink,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                )
                // Each meta line is drawn only when its value is non-null, so an unfiled receipt
                // can show none of the three.
                kraNumber?.let { Meta("KRA INV: $it") }
                signature?.let { Meta("SIG: $it") }
                internalData?.let { Meta("CU: $it") }

                Spacer(Modifier.height(14.dp))

                if (qrTarget != null) {
                    // The bitmap is remembered per qrTarget, so the 480×480 encode runs once per
                    // target rather than on every recomposition. If encoding throws, the result is
                    // null and the QR block is skipped with no replacement text, because the else
                    // branch covers only a null target.
                    val bmp = remember(qrTarget) { runCatching { qrBitmap(qrTarget, 480) }.getOrNull() }
                    if (bmp != null) {
                        Image(
                            bitmap = bmp.asImageBitmap(),
                            contentDescription = "Scan to verify this receipt",
                            modifier = Modifier
                                .size(180.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(androidx.compose.ui.graphics.Color.White),
                        )
                        Spacer(Modifier.height(6.dp))
                        // The caption follows signed, not the QR contents, so the same target gets
                        // a new caption once a signature arrives.
                        Text(
                            if (signed) "Scan to verify with KRA" else "Scan to check status",
                            color = Qf.inkFaint,
                            fontSize = 9.sp,
                        )
                    }
                } else {
                    // No QR target yet, so no QR is drawn.
                    Text(
                        "The QR appears once this sale reaches the server. It is still queued on this till.",
                        color = Qf.inkFaint,
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                Spacer(Modifier.height(16.dp))

                // The click passes the already resolved signature, number and QR target, so a
                // shared receipt shows the same fallbacks as the paper on screen.
                QfButton(
                    onClick = { shareReceipt(ctx, business, queued, sale, signature, kraNumber, qrTarget) },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                ) { Text("Share receipt") }
            }
        }

        // The rejection callout needs both a REJECTED state and a non-null lastError. Either one
        // alone shows nothing.
        queued.lastError?.takeIf { queued.state == QueueState.REJECTED }?.let {
            Spacer(Modifier.height(12.dp))
            Callout("torvaRix rejected this invoice. $it", Tone.Bad, Modifier.widthIn(max = 380.dp))
        }

        Spacer(Modifier.height(20.dp))
    }
}

/**
 * A null amount becomes an em dash; any other amount goes through Money.display.
 */
private fun money(amount: String?): String = (amount?.let { Money.display(it) } ?: "—")

/** "2026-07-19T14:32:05Z" → "2026-07-19 14:32" — enough for a paper receipt. */
private fun stamp(iso: String): String =
    iso.take(16).replace('T', ' ').ifBlank { iso }

/**
 * Draws a dashed divider with 8dp of space above and below, so sections on the paper are evenly
 * spaced.
 */
@Composable
private fun Rule() {
    Spacer(Modifier.height(8.dp))
    Text(
        "- - - - - - - - - - - - - - - -",
        color = Qf.inkFaint,
        fontSize = 9.sp,
        fontFamily = FontFamily.Monospace,
    )
    Spacer(Modifier.height(8.dp))
}

/**
 * bold styles both label and value; without it, the label is drawn faint and the value in normal
 * ink.
 */
@Composable
private fun PaperRow(label: String, value: String, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            label,
            color = if (bold) Qf.ink else Qf.inkFaint,
            fontSize = 11.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.weight(1f))
        Text(
            value,
            color = Qf.ink,
            fontSize = 11.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * Draws the small faint monospace line used for the KRA number, signature and CU data.
 */
@Composable
private fun Meta(text: String) =
    Text(text, color = Qf.inkFaint, fontSize = 9.sp, fontFamily = FontFamily.Monospace)

/** The QR code of [target] as a [size] × [size] bitmap, black modules on white. */
private fun qrBitmap(target: String, size: Int): Bitmap {
    // Width and height are passed as size, so the matrix is read with the same size bound in the
    // loop below.
    val matrix = QRCodeWriter().encode(target, BarcodeFormat.QR_CODE, size, size)
    // Pixels are laid out row by row: x is i % size and y is i / size, which is the order
    // createBitmap expects. With size 480, i = 481 maps to x = 1, y = 1.
    val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
    // Builds an ARGB_8888 bitmap directly from the colour array, using width and height equal to
    // size.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/** Hands the receipt, with the values the paper shows, to the paired printer. */
private fun shareReceipt(
    ctx: Context,
    business: Business?,
    queued: QueuedSale,
    sale: Sale?,
    signature: String?,
    kraNumber: Long?,
    qrTarget: String?,
) = Printer(ctx).print(business, queued, sale, signature, kraNumber, qrTarget)
