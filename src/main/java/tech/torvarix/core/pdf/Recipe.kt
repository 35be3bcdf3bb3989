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
