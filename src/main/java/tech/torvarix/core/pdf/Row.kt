/*
 * Holds one indexed row of words and derives its space-joined text and horizontal span.
 */
package tech.torvarix.core.pdf

data class Row(val index: Int, val y: Float, val words: List<Word>) {
    val text: String get() = words.joinToString(" ") { it.text }
    /**
     * Both bounds throw NoSuchElementException when words is empty.
     */
    val x0: Float get() = words.minOf { it.x0 }
    val x1: Float get() = words.maxOf { it.x1 }
}
