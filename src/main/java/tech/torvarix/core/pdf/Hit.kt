package tech.torvarix.core.pdf

/** A found field occurrence. [words] is the value cell's word group, empty when the value is
 * not anchored to the grid. */
data class Hit(
    val role: Role,
    val rowIndex: Int,
    val label: String,
    val value: String,
    val words: List<Word>,
    val bySystem: Boolean,
) {
    val anchored: Boolean get() = words.isNotEmpty()
    /**
     * Unanchored hits report y as 0 rather than null.
     */
    val y: Float get() = words.minOfOrNull { it.y0 } ?: 0f
}
