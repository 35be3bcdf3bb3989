/*
 * Reads a Grid of positioned word rows from a receipt or invoice and turns it into role-tagged
 * hits, item lines and arithmetic checks. detect makes one pass over the rows, testing each
 * against the anchors and the private patterns, and decides seller or buyer for contact fields by
 * position relative to the first header-like row. It then builds the seller address from rows
 * above the first seller phone, PIN or document-type hit. Item lines come from readLines, using
 * column positions taken from an "Item … Qty" header; linesFrom re-reads them from an anchored
 * item-table hit, and verify compares printed totals with sums computed through Money.
 */
package tech.torvarix.core.pdf

import tech.torvarix.core.Money

/**
 * Each anchor is tested on every row on its own, so one row can yield several roles; the "^" in
 * the total patterns keeps "Grand Total:" and "Sub total" from counting as a plain Total.
 */
val DEFAULT_ANCHORS = listOf(
    Anchor(Role.LINES_TOTAL, Regex("^total\\s*:", RegexOption.IGNORE_CASE)),
    Anchor(Role.DISCOUNT, Regex("discount\\s*:", RegexOption.IGNORE_CASE)),
    Anchor(Role.SUBTOTAL, Regex("^sub\\s*total|^amt\\.?\\s*without\\s*tax|^amount\\s*without\\s*tax", RegexOption.IGNORE_CASE)),
    Anchor(Role.TAX_TOTAL, Regex("taxes?\\s*&|other charges", RegexOption.IGNORE_CASE)),
    Anchor(Role.GRAND_TOTAL, Regex("^grand\\s*total\\s*:", RegexOption.IGNORE_CASE)),
)

/**
 * A whole word of one capital letter, nine digits and one capital letter; group 1 is the whole
 * match.
 */
private val PIN = Regex("\\b([A-Z]\\d{9}[A-Z])\\b")
/**
 * Needs a phone label followed by at least seven characters that start with a digit or "+"; the
 * captured number is trimmed later.
 */
private val PHONE_ROW = Regex("(?:Phone|Tel|Mobile|Cell)\\.?\\s*(?:No)?\\.?\\s*:?\\s*(\\+?[\\d][\\d\\s()\\-]{6,})", RegexOption.IGNORE_CASE)
private val EMAIL = Regex("[\\w.+-]+@[\\w-]+\\.[\\w.-]+")
/**
 * Anchored at row start; lazily takes 2 to 20 letters, dots, ampersands or spaces, then a number
 * and "%", so group 1 of "VAT 16% 1.31" is "VAT 16%".
 */
private val TAX_ROW = Regex("^([A-Za-z.& ]{2,20}?\\s*[\\d.]+\\s*%)")
/**
 * Matched against the row with all spaces removed, so "M Pesa : 701.50" still matches; commas in
 * the amount are stripped when the hit is added.
 */
private val PAY_ROW = Regex("^(M-?Pesa|Cash|Card|Visa|Mastercard|Bank)\\s*:?\\s*([\\d,.]+)", RegexOption.IGNORE_CASE)
/**
 * Captures the first non-space token after "Date:" plus an optional following token of digits and
 * colons.
 */
private val DATE_ROW = Regex("Date\\s*:\\s*(\\S+(\\s+[\\d:]+)?)", RegexOption.IGNORE_CASE)
private val DOCNO_ROW = Regex("(?:Document|Invoice|Receipt|Memo)\\s*(?:No|Number)\\.?\\s*:?\\s*(\\S+)", RegexOption.IGNORE_CASE)
private val BUYER_NAME_ROW = Regex("(?:walk\\s*-?\\s*in|customer|buyer|client)\\s*name\\s*:\\s*(.*)$", RegexOption.IGNORE_CASE)
private val CUSTOMER_LABEL = Regex("walk\\s*-?\\s*in|customer|buyer|client|bill\\s+to|sold\\s+to", RegexOption.IGNORE_CASE)
/**
 * Matched against the trimmed row, and "$" means the whole row must be the document title.
 */
private val DOCTYPE_ROW = Regex("^((?:FINAL |TAX |SALES |CASH )?(?:RECEIPT|INVOICE|CREDIT NOTE|DEBIT NOTE)|PRO-?FORMA( INVOICE)?|CONSUMPTION BREAKDOWN|PRE-?BILL|QUOTATION)\\s*$", RegexOption.IGNORE_CASE)
/**
 * Marks the row where readLines stops when no explicit end row is given.
 */
private val TOTAL_ROW = Regex("^total\\s*:", RegexOption.IGNORE_CASE)

/** Detects the fields of a text-layer receipt or invoice from a Grid. */
fun detect(grid: Grid, anchors: List<Anchor> = DEFAULT_ANCHORS): Extraction {
    // Hits are appended in row order, and the later "hits.none" checks rely on that, so the first
    // occurrence of each single-value role wins.
    val hits = mutableListOf<Hit>()
    fun add(role: Role, row: Row, label: String, value: String) {
        hits.add(Hit(role, row.index, label, value, row.words, true))
    }

    // ---- columns from the printed header ----
    val headerRow = grid.rows.firstOrNull { it.words.firstOrNull()?.text.equals("Item", true) && it.text.contains("Qty", true) }
    // Columns exist only if Qty, Rate and Amt (or Amount) are all in the header; the name column
    // ends 8 units left of Qty, e.g. Qty at x0 120 gives nameEnd 112.
    val columns = headerRow?.let { h ->
        fun x(name: String) = h.words.firstOrNull { it.text.equals(name, true) }?.x0
        val q = x("Qty"); val r = x("Rate"); val a = x("Amt") ?: x("Amount")
        if (q != null && r != null && a != null) Columns(nameEnd = q - 8f, q, r, a) else null
    }
    // The item-table hit is added whenever the header row is found, even if columns stayed null.
    headerRow?.let { add(Role.ITEM_TABLE, it, "Item / Qty / Rate / Amt", "") }

    // Item lines are read only with both a header and columns; Int.MAX_VALUE means stop at the
    // first "Total:" row.
    val items = headerRow?.let { columns?.let { c -> readLines(grid, it.index, c.nameEnd, Int.MAX_VALUE) } } ?: emptyList()

    // numbers right of the item-name column (every number when no columns were found)
    fun numRight(row: Row): List<String> = row.words.filter { columns == null || it.x0 >= columns.nameEnd }.mapNotNull { asNumber(it.text) }

    // ---- seller block: comes before the first header-ish row ----
    val firstHeaderRow = listOfNotNull(
        headerRow?.index,
        grid.rows.firstOrNull { DOCNO_ROW.containsMatchIn(it.text) }?.index,
        grid.rows.firstOrNull { DATE_ROW.containsMatchIn(it.text) }?.index,
        grid.rows.firstOrNull { DOCTYPE_ROW.containsMatchIn(it.text.trim()) }?.index,
    ).minOrNull()

    // Buyer info carries a customer/buyer label or sits below the header block; without a header block,
    // a row counts as the buyer's once the seller's value of that kind was already found.
    fun isBuyerRow(row: Row, sellerRole: Role) = CUSTOMER_LABEL.containsMatchIn(row.text) ||
        if (firstHeaderRow != null) row.index > firstHeaderRow else hits.any { it.role == sellerRole }

    // Order matters: without a header block, isBuyerRow depends on seller hits already added by
    // earlier rows.
    grid.rows.forEach { row ->
        val t = row.text.trim()
        // totals & money anchors (first number right of the name column, or the last one with takeLast)
        anchors.forEach { a ->
            if (a.pattern.containsMatchIn(t)) {
                val nums = numRight(row)
                // nums is non-empty here, so the row has at least one word; the label is the row's
                // first word.
                if (nums.isNotEmpty()) add(a.role, row, row.words.first().text, if (a.takeLast) nums.last() else nums.first())
            }
        }
        // single-value contact roles, seller or buyer
        PHONE_ROW.find(row.text)?.let {
            // Without a header block, the first phone row becomes the seller's and a later one the
            // buyer's, since the seller phone already exists; only one hit per role is kept.
            val role = if (isBuyerRow(row, Role.SELLER_PHONE)) Role.BUYER_PHONE else Role.SELLER_PHONE
            if (hits.none { h -> h.role == role }) add(role, row, "Phone", it.groupValues[1].trim())
        }
        EMAIL.find(row.text)?.let {
            val role = if (isBuyerRow(row, Role.SELLER_EMAIL)) Role.BUYER_EMAIL else Role.SELLER_EMAIL
            if (hits.none { h -> h.role == role }) add(role, row, "Email", it.value)
        }
        PIN.find(row.text)?.let {
            val role = if (isBuyerRow(row, Role.SELLER_PIN)) Role.BUYER_PIN else Role.SELLER_PIN
            if (hits.none { h -> h.role == role }) add(role, row, "PIN", it.groupValues[1])
        }
        BUYER_NAME_ROW.find(row.text)?.let { m ->
            val name = m.groupValues[1].trim()
            // An empty name, or one starting with "[", is skipped.
            if (name.isNotEmpty() && !name.startsWith("[") && hits.none { h -> h.role == Role.BUYER_NAME }) add(Role.BUYER_NAME, row, "Customer name", name)
        }
        // tax line: a name and a percentage, e.g. "VAT 16% 1.31"
        TAX_ROW.find(t)?.let { m ->
            val nums = numRight(row)
            // Rows mentioning "Grand Total" are excluded even if they match the tax pattern.
            if (nums.isNotEmpty() && !row.text.contains("Grand Total", true)) add(Role.TAX_LINE, row, m.groupValues[1].trim(), nums.first())
        }
        // payment rows: "M-Pesa: 701.50"
        PAY_ROW.find(t.replace(" ", ""))?.let { m ->
            add(Role.PAYMENT, row, m.groupValues[1], m.groupValues[2].replace(",", ""))
        }
        // date / docno / docident — first occurrence only
        DATE_ROW.find(row.text)?.let {
            // Only the first date, document number and document title found are kept.
            if (hits.none { h -> h.role == Role.DOC_DATE }) add(Role.DOC_DATE, row, "Date", it.groupValues[1].trim())
        }
        DOCNO_ROW.find(row.text)?.let {
            if (hits.none { h -> h.role == Role.DOC_NUMBER }) add(Role.DOC_NUMBER, row, "Document No", it.groupValues[1])
        }
        DOCTYPE_ROW.find(t)?.let {
            if (hits.none { h -> h.role == Role.DOC_IDENT }) add(Role.DOC_IDENT, row, "Identifier", it.groupValues[1])
        }
    }

    // address: the non-blank rows above the first seller phone/PIN or document type row
    val sellerStart = hits.filter { it.role in setOf(Role.SELLER_PHONE, Role.SELLER_PIN, Role.DOC_IDENT) }.minOfOrNull { it.rowIndex }
    // sellerStart must be above row 0, or there is no row left to form the address.
    if (sellerStart != null && sellerStart > 0 && hits.none { it.role == Role.SELLER_ADDRESS }) {
        val block = grid.rows.take(sellerStart).filter { it.text.isNotBlank() }
        if (block.isNotEmpty()) {
            // Non-blank rows are joined with single spaces, and a trailing comma is dropped.
            val text = block.joinToString(" ") { it.text.trim() }.trim().trimEnd(',')
            hits.add(Hit(Role.SELLER_ADDRESS, block.first().index, "Address", text, block.flatMap { it.words }, true))
        }
    }

    // verify checks the item lines detect read itself, not ones re-read through linesFrom.
    return Extraction(hits, items, verify(hits, items), headerRow, columns)
}

/** Item lines between the header and the totals/end. */
fun readLines(grid: Grid, headerRow: Int, nameEnd: Float, endRow: Int): List<ItemLine> {
    val out = mutableListOf<ItemLine>()
    // Skips the first headerRow + 1 list entries, so the header's index is treated as its position
    // in grid.rows.
    for (row in grid.rows.drop(headerRow + 1)) {
        if (row.index > endRow) break
        // The endRow row itself is still read; the Total row check applies only when no end row
        // was given.
        if (endRow == Int.MAX_VALUE && TOTAL_ROW.containsMatchIn(row.text)) break
        val nameWords = row.words.filter { it.x0 < nameEnd }
        val nums = row.words.filter { it.x0 >= nameEnd }.mapNotNull { asNumber(it.text) }
        // The first three numbers right of nameEnd are taken as qty, rate and amount; rows with
        // one or two numbers are dropped.
        if (nums.size >= 3) {
            val name = nameWords.joinToString(" ") { it.text }
            out.add(ItemLine(row.index, name, nums[0], nums[1], nums[2], row.words))
        } else if (nums.isEmpty() && nameWords.isNotEmpty() && out.isNotEmpty()) {
            // wrapped item name spanning a second row
            val last = out.removeAt(out.lastIndex)
            // A row with words but no numbers continues the previous item's name and adds its
            // words to it.
            out.add(last.copy(name = last.name + " " + nameWords.joinToString(" ") { it.text }, words = last.words + row.words))
        }
    }
    return out
}

/** Re-reads item lines from the anchored item-table hit; returns [fallback] when no table or Qty column is known. */
fun linesFrom(grid: Grid, hits: List<Hit>, fallback: List<ItemLine>): List<ItemLine> {
    val itemHit = hits.firstOrNull { it.role == Role.ITEM_TABLE && it.anchored } ?: return fallback
    val qtyHit = hits.firstOrNull { it.role == Role.COL_QTY && it.anchored }
    // nameEnd is 8 units left of the leftmost word of the anchored Qty column, else of a "Qty"
    // word in the item-table hit; with neither, fallback is returned.
    val nameEnd = qtyHit?.let { it.words.minOf { w -> w.x0 } - 8f } ?: itemHit.words.firstOrNull { it.text.equals("Qty", true) }?.let { it.x0 - 8f } ?: return fallback
    val endRow = hits.firstOrNull { it.role == Role.TABLE_END }?.rowIndex ?: Int.MAX_VALUE
    return readLines(grid, itemHit.rowIndex, nameEnd, endRow)
}

fun verify(hits: List<Hit>, lines: List<ItemLine>): List<Check> {
    fun v(role: Role) = hits.firstOrNull { it.role == role }?.value
    // Values that Money cannot parse become null, and sum counts them as 0.
    fun m(s: String?) = s?.let { runCatching { Money.parse(it) }.getOrNull() }
    fun sum(vals: List<String>) = vals.fold(0L) { acc, s -> acc + (m(s) ?: 0L) }
    val checks = mutableListOf<Check>()

    if (lines.isNotEmpty()) {
        val sumAmt = sum(lines.map { it.amount })
        m(v(Role.LINES_TOTAL))?.let { t ->
            checks.add(Check("Item lines add up to the printed Total", Money.format(t), Money.format(sumAmt), t == sumAmt))
        }
        var mismatch = 0
        lines.forEach { l ->
            val q = m(l.qty); val r = m(l.rate); val a = m(l.amount)
            // Compares Money.multiply's string with the formatted amount; a line with any
            // unparseable field counts as a mismatch.
            if (q == null || r == null || a == null || Money.multiply(l.qty, l.rate) != Money.format(a)) mismatch++
        }
        checks.add(Check("Quantity x rate equals the line amount", "${lines.size} of ${lines.size}", "${lines.size - mismatch} of ${lines.size}", mismatch == 0))
    }

    val taxLines = hits.filter { it.role == Role.TAX_LINE }.map { it.value }
    if (taxLines.isNotEmpty()) {
        // The tax check is added only when at least one tax line exists and the printed tax total
        // parses.
        m(v(Role.TAX_TOTAL))?.let { t ->
            checks.add(Check("Tax parts add up to the printed tax total", Money.format(t), Money.format(sum(taxLines)), t == sum(taxLines)))
        }
    }

    val pays = hits.filter { it.role == Role.PAYMENT }.map { it.value }
    if (pays.isNotEmpty()) {
        m(v(Role.GRAND_TOTAL))?.let { g ->
            checks.add(Check("Payments add up to the Grand Total", Money.format(g), Money.format(sum(pays)), g == sum(pays)))
        }
    }

    val total = m(v(Role.LINES_TOTAL)); val grand = m(v(Role.GRAND_TOTAL))
    if (total != null && grand != null) {
        // All discount hits are summed, giving 0 when there are none; Total 1000 with discount 50
        // passes against a Grand Total of 950.
        val discount = hits.filter { it.role == Role.DISCOUNT }.map { it.value }.let { sum(it) }
        checks.add(Check("Total minus discounts equals the Grand Total", Money.format(grand), Money.format(total - discount), grand == total - discount))
    }
    return checks
}
