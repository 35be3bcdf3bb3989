package tech.torvarix.ui

import androidx.compose.ui.graphics.Color

/** Foreground and background colour pair from the Qf token set. */
enum class Tone(val fg: Color, val bg: Color) {
    Neutral(Qf.inkSoft, Qf.surface2),
    Ok(Qf.ok, Qf.okSoft),
    /**
     * The in-progress tone takes the warn colours, not the info ones.
     */
    Working(Qf.warn, Qf.warnSoft),
    Bad(Qf.danger, Qf.dangerSoft),
    Info(Qf.info, Qf.infoSoft),
    Brand(Qf.brandStrong, Qf.brandSoft)
}
