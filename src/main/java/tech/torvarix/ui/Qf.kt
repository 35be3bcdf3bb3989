/*
 * Defines the app's colour palette as one shared object, and UI code reads the tokens directly
 * from it. Each value is a 32-bit ARGB literal whose top byte 0xFF makes it fully opaque.
 */
package tech.torvarix.ui

import androidx.compose.ui.graphics.Color

/**
 * `Qf` — the design colour tokens used across the UI.
 */
object Qf {
    val brand: Color = Color(0xFF3E32C4)
    val brandStrong: Color = Color(0xFF2E2499)
    val brandSoft: Color = Color(0xFFECEAF9)
    val accent: Color = Color(0xFFDD3D3A)

    /**
     * The nav group is a separate set of colours for navigation surfaces, kept apart from the
     * canvas and surface tokens below.
     */
    val nav: Color = Color(0xFF16133D)
    val navRaised: Color = Color(0xFF221E52)
    val navInk: Color = Color(0xFFB9B6DE)
    val navAccent: Color = Color(0xFFADA8FF)

    val canvas: Color = Color(0xFFF5F5FA)
    val surface: Color = Color(0xFFFFFFFF)
    val surface2: Color = Color(0xFFEFEFF6)
    val ink: Color = Color(0xFF1A1A2E)
    val inkSoft: Color = Color(0xFF4C4C5C)
    val inkFaint: Color = Color(0xFF6C6C7E)
    val line: Color = Color(0xFFE3E3EE)
    val lineStrong: Color = Color(0xFFCBCBDB)

    /**
     * Status colours come in pairs: a strong tone and a matching Soft variant meant to be used
     * alongside it.
     */
    val ok: Color = Color(0xFF12804D)
    val okSoft: Color = Color(0xFFE5F1EB)
    val warn: Color = Color(0xFFA85C06)
    val warnSoft: Color = Color(0xFFF5EBE1)
    val danger: Color = Color(0xFFC2362B)
    val dangerSoft: Color = Color(0xFFF9EBEA)
    val info: Color = Color(0xFF1F63C6)
    val infoSoft: Color = Color(0xFFE9EFF9)
}
