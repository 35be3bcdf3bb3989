/*
 * Tests the receipt reader on synthetic text layers. row() and page() lay out Word boxes at fixed
 * x and y: a seller block, buyer fields, a four-column item table with a split amount and a
 * wrapped name, then totals and a footer. Grid gathers the words into rows. detect assigns roles,
 * item lines and columns and runs arithmetic checks. recipeFrom turns approved hits into a Recipe,
 * and applyRecipe reads another page with it. filingDecision and hasTax then decide whether a
 * document is filed, held or printed only.
 */
package tech.torvarix.core.pdf

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PdfReaderTest {
    /** Words as a text layer gives them: each cell at its x, 6 points a character, the row at y. */
    private fun row(y: Float, vararg cells: Pair<Float, String>): List<Word> = cells.flatMap { (x, text) ->
        var at = x
        // Each word is 6 points a character wide and 8 tall. The cursor moves past the word and
        // one space, so in "Cooking oil" the word "oil" starts 48 points after "Cooking".
        text.split(" ").map { w -> Word(w, at, at + 6f * w.length, y, y + 8f).also { at += 6f * (w.length + 1) } }
    }

    /** A receipt page; [total] is the printed Total, [amount] the first line's amount, split over two rows. */
    private fun page(total: String = "880.00", amount: String = "691.0", name: String = "Cooking oil 1L", software: String = "Powered by TillSoft 2.0") = listOf(
        row(10f, 200f to "Mama Mboga Traders"),
        row(22f, 200f to "Moi Avenue, Nairobi,"),
        row(34f, 200f to "Tel: +254 712 345678"),
        row(46f, 200f to "PIN: P051234567A"),
        row(58f, 200f to "Email: sales@mamamboga.co.ke"),
        row(70f, 220f to "FINAL RECEIPT"),
        row(82f, 20f to "Receipt No: R-1042"),
        row(94f, 20f to "Date: 17/12/2026 10:31"),
        row(106f, 20f to "Customer PIN: P059876543Z"),
        row(118f, 20f to "Customer Phone: 0722 111222"),
        row(130f, 20f to "Customer Email: jane@example.com"),
        row(142f, 20f to "Item", 300f to "Qty", 380f to "Rate", 480f to "Amt"),
        row(154f, 20f to name, 300f to "2", 380f to "345.50", 480f to amount),
        row(160f, 504f to "0"),
        row(170f, 20f to "Maize flour 2kg premium", 300f to "1", 380f to "189.00", 480f to "189.00"),
        row(182f, 20f to "grade"),
        row(194f, 20f to "Total:", 480f to total),
        row(206f, 20f to "Discount:", 480f to "80.00"),
        row(218f, 20f to "VAT 16%", 480f to "110.34"),
        row(230f, 20f to "Taxes & other charges:", 480f to "110.34"),
        row(242f, 20f to "Grand Total:", 480f to "800.00"),
        row(254f, 20f to "M-Pesa: 800.00"),
        row(266f, 20f to software),
    ).flatten()

    private fun Extraction.value(role: Role) = hits.filter { it.role == role }.map { it.value }

    @Test
    fun detectReadsTheReceiptAndVerifyChecksIt() {
        val grid = Grid(page())
        // The stray "0", printed 6 points lower inside the amount's span, is merged into the
        // Cooking row and appended to its last word, giving "691.00".
        assertEquals("691.00", grid.rows.first { it.text.startsWith("Cooking") }.words.last().text)
        val found = detect(grid)
        mapOf(
            Role.SELLER_PIN to "P051234567A", Role.SELLER_PHONE to "+254 712 345678", Role.SELLER_EMAIL to "sales@mamamboga.co.ke",
            Role.SELLER_ADDRESS to "Mama Mboga Traders Moi Avenue, Nairobi", Role.BUYER_PIN to "P059876543Z",
            Role.BUYER_PHONE to "0722 111222", Role.BUYER_EMAIL to "jane@example.com", Role.DOC_IDENT to "FINAL RECEIPT",
            Role.DOC_NUMBER to "R-1042", Role.DOC_DATE to "17/12/2026 10:31", Role.LINES_TOTAL to "880.00",
            Role.DISCOUNT to "80.00", Role.TAX_LINE to "110.34", Role.TAX_TOTAL to "110.34", Role.GRAND_TOTAL to "800.00",
            Role.PAYMENT to "800.00",
        ).forEach { (role, value) -> assertEquals(role.name, listOf(value), found.value(role)) }
        assertEquals(Columns(292f, 300f, 380f, 480f), found.columns)
        // The lone "grade" row is joined to the item name above it, not read as a line of its own.
        assertEquals(
            listOf(listOf("Cooking oil 1L", "2", "345.50", "691.00"), listOf("Maize flour 2kg premium grade", "1", "189.00", "189.00")),
            found.lines.map { listOf(it.name, it.qty, it.rate, it.amount) },
        )
        // On a page whose figures agree, all five checks hold.
        assertTrue(found.checks.size == 5 && found.checks.all { it.holds })

        // With a Total of 890.00, two checks fail: the items add up to 691 + 189 = 880, and 890 −
        // 80 = 810, which is not the printed 800.
        val wrong = detect(Grid(page(total = "890.00"))).checks.filterNot { it.holds }
        assertEquals(
            listOf(
                Check("Item lines add up to the printed Total", "890.0000", "880.0000", false),
                Check("Total minus discounts equals the Grand Total", "800.0000", "810.0000", false),
            ),
            wrong,
        )
        // An amount of "690.0" plus the "0" reads 690.00, not 2 × 345.50, so only 1 of the 2 lines
        // agrees.
        val badLine = detect(Grid(page(amount = "690.0"))).checks.single { !it.holds && it.name.startsWith("Quantity") }
        assertEquals("1 of 2", badLine.found)
    }

    @Test
    fun recipeLearnedFromOnePageRereadsAnother() {
        val grid = Grid(page())
        val found = detect(grid)
        // A buyer name the detector missed is added by hand, as a hit with no words.
        val approved = found.hits + Hit(Role.BUYER_NAME, 0, "Customer name", "Jane Wanjiru", emptyList(), false)
        // 595 is the page width. The table rule keeps its header word and a position as a fraction
        // of that width, 300/595.
        val recipe = recipeFrom(grid, approved, found.lines, 595f, "ada", "2026-12-17", "r.pdf", true, listOf("Total:"), mapOf("FINAL RECEIPT" to "RECEIPT"))
        assertEquals(issuerKey("P051234567A", "Powered by TillSoft 2.0"), recipe.issuer)
        // The issuer key joins the seller PIN and the footer line with "--", with spaces and dots
        // in the footer turned into dashes.
        assertEquals("P051234567A--Powered-by-TillSoft-2-0", recipe.issuer)
        assertEquals(TableRule("Item", 300f / 595f), recipe.table)
        assertTrue(FieldRule("LINES_TOTAL", "Total:", true) in recipe.fields)
        // A hit with no label is stored as a fixed value, not as a label to search for.
        assertTrue(FieldRule("BUYER_NAME", "", false, "Jane Wanjiru") in recipe.fields)
        assertTrue(recipe.fields.none { it.role == "SELLER_PIN" })
        assertEquals(listOf("Total:"), recipe.filingParts)
        // The recipe survives a JSON round trip unchanged.
        assertEquals(recipe, Json.decodeFromString(Recipe.serializer(), Json.encodeToString(Recipe.serializer(), recipe)))

        val other = Grid(page(total = "1,234.56", name = "Sugar 2kg"))
        val reread = applyRecipe(recipe, other, detect(other), 595f)
        // On the other page, the total "1,234.56" is read back without the grouping comma.
        assertEquals(listOf("1234.56"), reread.value(Role.LINES_TOTAL))
        assertEquals(listOf("Jane Wanjiru"), reread.value(Role.BUYER_NAME))
        assertEquals("Sugar 2kg", reread.lines.first().name)

        // kindFor matches the learned ident whatever its case and with a hyphen for the space.
        // Unknown or blank text gives null.
        assertEquals(DocKind.RECEIPT, recipe.kindFor("final-receipt"))
        assertNull(recipe.kindFor("PRO FORMA"))
        assertNull(recipe.kindFor(" "))
        // An empty PIN gives no issuer key.
        assertNull(issuerKeyOrNull("", "x"))
    }

    @Test
    fun filingDecisionFilesOnlyFinalTaxedDocuments() {
        // With no ident, or no kind, the document is held and stays.
        val held = filingDecision(null, DocKind.RECEIPT, "") as Filing.Hold
        assertTrue(held.stays)
        assertTrue((filingDecision("FINAL RECEIPT", null, "") as Filing.Hold).stays)
        // Text saying it is not the final bill holds the document without keeping it, and the
        // reason quotes that text.
        val notFinal = filingDecision("FINAL RECEIPT", DocKind.RECEIPT, "This is not your final bill") as Filing.Hold
        assertFalse(notFinal.stays)
        assertTrue(notFinal.why.contains("not your final bill"))
        // A tax invoice showing no tax is held.
        assertTrue((filingDecision("TAX INVOICE", DocKind.INVOICE, "", hasTax = false) as Filing.Hold).why.contains("no tax"))
        assertEquals(Filing.File(DocKind.INVOICE), filingDecision("TAX INVOICE", DocKind.INVOICE, "Total 100"))
        // Credit notes are held without staying. Proformas and pre-bills are printed only.
        assertFalse((filingDecision("CREDIT NOTE", DocKind.CREDIT_NOTE, "") as Filing.Hold).stays)
        assertEquals(DocKind.PROFORMA, (filingDecision("PROFORMA", DocKind.PROFORMA, "") as Filing.PrintOnly).kind)
        assertEquals(DocKind.PRE_BILL, (filingDecision("PRE-BILL", DocKind.PRE_BILL, "") as Filing.PrintOnly).kind)

        fun hit(role: Role, value: String) = Hit(role, 0, "", value, emptyList(), true)
        // hasTax needs a TAX_LINE or TAX_TOTAL above zero, with commas allowed. Zero, unreadable
        // values and other roles count as no tax.
        assertTrue(hasTax(listOf(hit(Role.TAX_LINE, "1,310.34"))))
        assertTrue(hasTax(listOf(hit(Role.TAX_LINE, "0.00"), hit(Role.TAX_TOTAL, "2"))))
        assertFalse(hasTax(listOf(hit(Role.TAX_TOTAL, "0"), hit(Role.GRAND_TOTAL, "100"), hit(Role.TAX_LINE, "n/a"))))
    }
}
