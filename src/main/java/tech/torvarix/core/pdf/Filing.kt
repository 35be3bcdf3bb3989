package tech.torvarix.core.pdf

sealed class Filing {
    data class File(val kind: DocKind) : Filing()
    /**
     * stays is true only for the missing-identifier and unconfirmed-type holds. Holds caused by
     * the document's content pass false.
     */
    data class Hold(val why: String, val stays: Boolean) : Filing()
    data class PrintOnly(val kind: DocKind, val why: String) : Filing()
}

/**
 * The optional hyphen and space let "PRO FORMA", "PRO-FORMA" and "PROFORMA" all match, and
 * likewise for "PRE-BILL".
 */
private val NOT_FINAL = Regex(
    "NOT\\s+YOUR\\s+FINAL\\s+BILL|CONSUMPTION\\s+BREAKDOWN|PRO-?\\s?FORMA|QUOTATION|PRE-?\\s?BILL",
    RegexOption.IGNORE_CASE,
)

/** Upper-cases the identifier and collapses every run of non-alphanumerics into one space. */
fun identifierKey(identifier: String): String =
    identifier.uppercase().replace(Regex("[^A-Z0-9]+"), " ").trim()

/** A document carries tax (VAT and/or levy): any positive tax line or total. */
fun hasTax(hits: List<Hit>): Boolean = hits.any { h ->
    val v = h.value.replace(",", "").toDoubleOrNull() ?: 0.0
    (h.role == Role.TAX_LINE || h.role == Role.TAX_TOTAL) && v > 0.0
}

/** One decision from identifier + the Document's meaning + tax. Identity comes from the identifier and
 *  a confirmed Document; [pageText] is only consulted to catch a wrongly-confirmed Document. A receipt
 *  or invoice with no tax is held, never filed.
 */
fun filingDecision(identifier: String?, confirmed: DocKind?, pageText: String, hasTax: Boolean = true): Filing {
    // A null identifier and a blank one both end up as "" and are held.
    val ident = (identifier ?: "").trim()
    if (ident.isEmpty()) return Filing.Hold(
        "No document identifier on this document. Click its title on the page (e.g. FINAL RECEIPT) and choose Document identifier.",
        true,
    )
    if (confirmed == null) return Filing.Hold(
        "Document type for \"$ident\" is not confirmed. Choose its Type once in Documents; every document with this identifier then follows it.",
        true,
    )
    // The page text is checked only after a Document type is confirmed. A match can stop a receipt
    // or invoice from being filed, but it never changes the confirmed type.
    val notFinal = NOT_FINAL.find(pageText)?.value
    // This when has no else branch, so every DocKind must be handled here.
    return when (confirmed) {
        DocKind.RECEIPT, DocKind.INVOICE -> when {
            // The not-final wording is checked before tax, so a pro forma that shows VAT is still
            // held with the wording message.
            notFinal != null -> Filing.Hold(
                "\"$ident\" is confirmed as ${confirmed.label}, but this document says \"$notFinal\". It was NOT filed. Check the identifier and its type in Documents.",
                false,
            )
            !hasTax -> Filing.Hold(
                "\"$ident\" is confirmed as ${confirmed.label}, but no tax (VAT or levy) was found on this document. A final bill always shows its tax, so this looks like a pre-bill or consumption breakdown. It was NOT filed.",
                false,
            )
            else -> Filing.File(confirmed)
        }
        // Credit notes are never filed from the till; they are filed against the original sale on the web.
        DocKind.CREDIT_NOTE -> Filing.Hold(
            "\"$ident\" is a credit note. Credit notes are not filed from the till: they reverse a sale, so file it against the original sale on the web (Sales → Credit note). Nothing was sent.",
            false,
        )
        // Pro formas and pre-bills are only printed.
        DocKind.PROFORMA, DocKind.PRE_BILL -> Filing.PrintOnly(confirmed, "\"$ident\" is a ${confirmed.label.lowercase()} — printed, not sent to KRA.")
    }
}
