package tech.torvarix.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * Corner-radius tokens, from small through large, plus a fully rounded [pill].
 */
object QfShapes {
    /**
     * QfTheme maps extraSmall and small to control, so this radius applies only where referenced
     * directly.
     */
    val small = RoundedCornerShape(6.dp)
    val control = RoundedCornerShape(8.dp)
    val card = RoundedCornerShape(12.dp)
    val large = RoundedCornerShape(16.dp)
    val pill = RoundedCornerShape(50) // 50 percent: fully rounded ends
}
