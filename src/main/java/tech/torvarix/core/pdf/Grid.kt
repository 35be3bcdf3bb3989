package tech.torvarix.core.pdf

import kotlin.math.abs

/**
 * Text grid built from positioned words. [group] buckets words into rows by a y-proximity
 * tolerance. [heal] then folds a row holding a single digits-only word back into the previous
 * row's last number when both share the same right edge (a split like "19,639.2" + "9" → 19,639.29).
 */
class Grid(words: List<Word>, rowTolerance: Float = 3f, healTolerance: Float = 1.5f) {

    val rows: List<Row> =
        heal(group(words, rowTolerance), healTolerance).mapIndexed { i, g -> Row(i, g[0].y0, g) }

    private fun group(ws: List<Word>, tol: Float): List<MutableList<Word>> {
        val buckets = mutableListOf<MutableList<Word>>()
        for (w in ws.sortedWith(compareBy({ it.y0 }, { it.x0 }))) {
            // Each word is compared with the bucket's first word, not its last, so a row cannot
            // creep downward through a chain of words each within tol. The first matching bucket
            // wins.
            val hit = buckets.firstOrNull { abs(it[0].y0 - w.y0) <= tol }
            if (hit != null) hit.add(w) else buckets.add(mutableListOf(w))
        }
        buckets.forEach { if (it.size > 1) it.sortBy { w -> w.x0 } }
        return buckets.sortedBy { it[0].y0 }
    }

    private fun heal(buckets: List<MutableList<Word>>, tol: Float): List<MutableList<Word>> {
        val kept = mutableListOf<MutableList<Word>>()
        for (b in buckets) {
            val lone = b.singleOrNull()
            if (lone != null && DIGITS.matches(lone.text) && kept.isNotEmpty()) {
                val prev = kept.last()
                val lastNum = prev.indexOfLast { it.text.asNumber() != null }
                // Right edges must agree within tol, so x1 100.0 and 101.2 merge at the default
                // 1.5. An absorbed row is never kept, so consecutive fragments all append to the
                // same number.
                if (lastNum >= 0 && abs(prev[lastNum].x1 - lone.x1) <= tol) {
                    prev[lastNum] = prev[lastNum].copy(text = prev[lastNum].text + lone.text)
                    continue  // absorbed the fragment instead of keeping it as a row
                }
            }
            kept.add(b)
        }
        return kept
    }

    /** The row whose vertical band (with 2pt slack) contains [y]. */
    fun rowAt(y: Float): Row? =
        rows.firstOrNull { row -> row.words.any { y >= it.y0 - 2 && y <= it.y1 + 2 } }

    /** The word whose box (with 1pt horizontal and 2pt vertical slack) contains (x,y). */
    fun wordAt(x: Float, y: Float): Word? =
        rows.flatMap { it.words }.firstOrNull {
            x >= it.x0 - 1 && x <= it.x1 + 1 && y >= it.y0 - 2 && y <= it.y1 + 2
        }
}

private val NUMBER = Regex("^-?[\\d,]+(\\.\\d+)?$")
internal val DIGITS = Regex("^\\d+$")

/** The trimmed number with thousands separators stripped, or null if the text isn't numeric. */
@JvmName("asNumberOf")
fun asNumber(s: String): String? = s.asNumber()

fun String.asNumber(): String? {
    val t = trim().replace(",", "")
    // The match keeps the commas, so "1,350.00" yields "1350.00". A lone "," strips to empty and
    // gives null.
    return if (t.isNotEmpty() && NUMBER.matches(trim())) t else null
}
