/*
 * Styles a composable tree by wrapping it in MaterialTheme with a fixed light colour scheme from
 * the Qf tokens and a shape scale from QfShapes, so Material components inside read these values.
 */
package tech.torvarix.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the composables passed as content, and their children, see this theme, so call it near the
 * root of a screen.
 */
@Composable
fun QfTheme(content: @Composable () -> Unit) {
    // No dark scheme is picked, so the same colours apply whatever the system setting; extraSmall
    // and small share the 8 dp control shape, while extraLarge keeps the library default.
    MaterialTheme(
        // Fixed light scheme bound to the Qf colour tokens; roles not set here
        // keep the library defaults.
        colorScheme = lightColorScheme(
            primary = Qf.brand,
            onPrimary = Color.White,
            primaryContainer = Qf.brandSoft,
            onPrimaryContainer = Qf.brandStrong,
            secondary = Qf.inkSoft,
            onSecondary = Color.White,
            secondaryContainer = Qf.brandSoft,
            onSecondaryContainer = Qf.brandStrong,
            tertiary = Qf.info,
            onTertiary = Color.White,
            background = Qf.canvas,
            onBackground = Qf.ink,
            surface = Qf.surface,
            onSurface = Qf.ink,
            surfaceVariant = Qf.surface2,
            onSurfaceVariant = Qf.inkSoft,
            surfaceTint = Qf.surface,
            error = Qf.danger,
            onError = Color.White,
            // Soft wash, not a solid block.
            errorContainer = Qf.dangerSoft,
            onErrorContainer = Qf.danger,
            outline = Qf.lineStrong,
            outlineVariant = Qf.line
        ),
        // Map the Material shape scale onto QfShapes.
        shapes = androidx.compose.material3.Shapes(
            extraSmall = QfShapes.control,
            small = QfShapes.control,
            medium = QfShapes.card,
            large = QfShapes.large
        ),
        content = content
    )
}
