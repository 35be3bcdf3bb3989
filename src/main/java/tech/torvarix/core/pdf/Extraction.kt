package tech.torvarix.core.pdf

/** Everything extracted from one PDF. */
data class Extraction(
    val hits: List<Hit>,
    val lines: List<ItemLine>,
    val checks: List<Check>,
    val tableHeader: Row?,
    val columns: Columns?,
)
