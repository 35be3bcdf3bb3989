package tech.torvarix.core.pdf

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except issuer has a default, so JSON that omits those keys still decodes.
 */
@Serializable
data class Recipe(
    val issuer: String,
    @SerialName("seller_pin") val sellerPin: String = "",
    @SerialName("software_line") val softwareLine: String = "",
    val fields: List<FieldRule> = emptyList(),
    val table: TableRule? = null,
    @SerialName("approved_by") val approvedBy: String = "",
    @SerialName("approved_at") val approvedAt: String = "",
    @SerialName("source_file") val sourceFile: String = "",
    @SerialName("checks_passed") val checksPassed: Boolean = false,
    // The label each filing part carries, in order.
    @SerialName("filing_parts") val filingParts: List<String> = emptyList(),
    /**
     * What a recipe's owner says a control number is for, keyed by the
     * identifier's key.
     */
    @SerialName("doc_types") val docTypes: Map<String, String> = emptyMap(),
) {
    /**
     * The kind this recipe calls [identifier], or null when the identifier
     * is missing or blank.
     */
    fun kindFor(identifier: String?): DocKind? {
        // A null or blank identifier returns null before any lookup.
        val name = identifier?.takeIf(String::isNotBlank) ?: return null
        // docTypes is keyed by the identifier's key, so the lookup goes through identifierKey, not
        // the raw name. An identifier with no entry passes null to DocKind.of.
        return DocKind.of(docTypes[identifierKey(name)])
    }
}

private val REPEATABLE = setOf(Role.TAX_LINE, Role.DISCOUNT, Role.PAYMENT)
private val MONEY_IN_TEXT = Regex("-?[\\d,]+(\\.\\d+)?")

/** Seller PIN and the first "Powered by"/"Software" line of the page. */
fun issuerFingerprint(grid: Grid, hits: List<Hit>): Pair<String, String> {
    val pin = hits.firstOrNull { it.role == Role.SELLER_PIN }?.value ?: ""
    val software = grid.rows
        .map { it.text.trim() }
        .firstOrNull { it.contains("Powered by", ignoreCase = true) || it.contains("Software", ignoreCase = true) }
        ?: ""
    return pin to software
}

/**
 * Label of a row: its words up to the first number. If the very first word
 * already holds a number, the letters in front of it are the label.
 */
fun rowLabel(row: Row): String = buildString {
    for (w in row.words) {
        if (w.text.none { it.isDigit() }) {
            if (isNotEmpty()) append(' ')
            append(w.text)
            continue
        }
        val prefix = w.text.takeWhile { !it.isDigit() }
        if (isEmpty() && prefix.length >= 2) append(prefix)
        break
    }
}.trim()

/**
 * A blank PIN gives null. Runs of other characters in the software line become single dashes,
 * capped at 40 characters, so "Software: ABC 2.0" joins the PIN as "PIN--Software-ABC-2-0".
 */
fun issuerKeyOrNull(pin: String, software: String): String? {
    if (pin.isBlank()) return null
    val soft = Regex("[^A-Za-z0-9]+").replace(software, "-").trim('-').take(40)
    return if (soft.isBlank()) pin else "$pin--$soft"
}

fun issuerKey(pin: String, software: String): String = issuerKeyOrNull(pin, software) ?: ""

/**
 * Builds a recipe from the hits approved on one page. Anchored hits become
 * label rules; hits without an anchor keep their typed value.
 */
fun recipeFrom(
    grid: Grid,
    hits: List<Hit>,
    lines: List<ItemLine>,
    pageWidth: Float,
    approvedBy: String,
    approvedAt: String,
    sourceFile: String,
    checksPassed: Boolean,
    filingParts: List<String> = emptyList(),
    docTypes: Map<String, String> = emptyMap(),
): Recipe {
    val (pin, software) = issuerFingerprint(grid, hits)
    val fields = hits.mapNotNull { hit ->
        if (hit.role.kind == Role.Kind.TABLE || hit.role == Role.DOC_TYPE) return@mapNotNull null
        if (!hit.anchored) return@mapNotNull FieldRule(hit.role.name, "", false, hit.value)
        val row = grid.rows.getOrNull(hit.rowIndex) ?: return@mapNotNull null
        val label = rowLabel(row)
        // A hit the mapper patterns confirmed doesn't need a label.
        val covered = hit.bySystem && (hit.role.kind == Role.Kind.PARTY || hit.role.kind == Role.Kind.DOC)
        // Labels under two characters are too short to anchor a row reliably.
        if (covered || label.length < 2) return@mapNotNull null
        // Read the last number when the row holds at most one number or when the approved value is
        // its last number; otherwise the first.
        val takeLast = row.words
            .mapNotNull { w -> asNumber(w.text) }
            .let { it.size < 2 || it.lastOrNull() == hit.value }
        FieldRule(hit.role.name, label, takeLast)
    }

    val table = hits.find { it.role == Role.ITEM_TABLE && it.anchored }?.let { header ->
        val nameEnd = hits.find { it.role == Role.COL_QTY && it.anchored }
            ?.words?.minOf { it.x0 }
            ?: header.words.find { it.text.equals("Qty", ignoreCase = true) }?.x0
            ?: return@let null
        // Stored as a fraction so it scales to the page: Qty at x 238 on a 595-wide page gives
        // 0.4.
        TableRule(header.words.firstOrNull()?.text ?: "", nameEnd / pageWidth)
    }

    return Recipe(
        issuer = issuerKey(pin, software),
        sellerPin = pin,
        softwareLine = software,
        fields = fields,
        table = table,
        approvedBy = approvedBy,
        approvedAt = approvedAt,
        sourceFile = sourceFile,
        checksPassed = checksPassed,
        filingParts = filingParts,
        docTypes = docTypes,
    )
}

/** Re-reads a page with a stored recipe, overriding what detection found. */
fun applyRecipe(recipe: Recipe, grid: Grid, detected: Extraction, pageWidth: Float): Extraction {
    val out = detected.hits.toMutableList()
    for (rule in recipe.fields) {
        // An untyped DOC_TYPE rule anchors the document identifier line.
        val role = if (rule.role == "DOC_TYPE" && rule.typed == null) {
            Role.DOC_IDENT
        } else {
            if (rule.role == "DOC_TYPE") continue
            Role.entries.find { it.name == rule.role } ?: continue
        }
        if (rule.typed != null) {
            // A typed value replaces every detected hit of that role.
            out.removeAll { it.role == role }
            out.add(Hit(role, 0, role.label, rule.typed, emptyList(), false))
            continue
        }
        // Only the first row starting with the anchor, ignoring case, is used.
        val row = grid.rows.find { it.text.trim().startsWith(rule.anchor, ignoreCase = true) } ?: continue
        val numbers = row.words.mapNotNull { asNumber(it.text) }
        val rest = row.text.removePrefix(rule.anchor).trim().trim(',', ';', ':').trim()
        val value = when {
            role == Role.DOC_IDENT -> row.text.trim()
            role.kind == Role.Kind.MONEY || role.kind == Role.Kind.TAX ->
                if (numbers.isNotEmpty()) {
                    if (rule.takeLast) numbers.last() else numbers.first()
                } else {
                    // With no number word, take the first number inside the text after the anchor
                    // and drop thousands commas.
                    MONEY_IN_TEXT.find(rest)?.value?.replace(",", "") ?: rest
                }
            else -> rest
        }
        if (value.isBlank()) continue
        // Repeatable roles replace only the hit on this row, so other rows keep theirs.
        if (role in REPEATABLE) {
            out.removeAll { it.role == role && it.rowIndex == row.index }
        } else {
            out.removeAll { it.role == role }
        }
        out.add(Hit(role, row.index, rule.anchor, value, row.words, false))
    }

    val t = recipe.table
    val lines = if (t != null) {
        grid.rows.find { it.words.firstOrNull()?.text.equals(t.header, ignoreCase = true) }
            ?.let { readLines(grid, it.index, t.nameEndsAt * pageWidth - 8f, Int.MAX_VALUE) }
            ?: detected.lines
    } else {
        detected.lines
    }
    return detected.copy(out, lines, verify(out, lines))
}
