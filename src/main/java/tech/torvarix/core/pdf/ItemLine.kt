package tech.torvarix.core.pdf

/** An itemized charge line ("daily_admission  - qty 1 @ 1,350.00 = 1,350.00") with the index
 * of its row and its source words. */
data class ItemLine(
    val rowIndex: Int,
    val name: String,
    val qty: String,
    val rate: String,
    val amount: String,
    val words: List<Word>,
)
