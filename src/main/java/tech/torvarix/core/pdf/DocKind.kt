/*
 * Enumerates document kinds, each with a display label.
 */
package tech.torvarix.core.pdf

enum class DocKind(val label: String) {
    RECEIPT("Receipt"),
    INVOICE("Invoice"),
    CREDIT_NOTE("Credit note"),
    PROFORMA("Proforma"),
    PRE_BILL("Pre-bill");

    companion object {
        /**
         * Matches exact constant names, not labels; null or unknown names yield null.
         */
        fun of(name: String?): DocKind? = entries.firstOrNull { it.name == name }
    }
}
