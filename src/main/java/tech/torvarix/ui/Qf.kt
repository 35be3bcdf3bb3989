package tech.torvarix.ui

import androidx.compose.ui.graphics.Color

/**
 * `Qf` — the design colour tokens used across the UI.
 */
object Qf {
    /**
     * Literals are 0xAARRGGBB, so the leading FF makes every token fully opaque.
     */
    val Brand: Color = Color(0xFF3E32C4)
    val BrandStrong: Color = Color(0xFF2E2499)
    val BrandSoft: Color = Color(0xFFECEAF9)
    val Accent: Color = Color(0xFFDD3D3A)

    val Nav: Color = Color(0xFF16133D)
    val NavRaised: Color = Color(0xFF221E52)
    val NavInk: Color = Color(0xFFB9B6DE)
    val NavAccent: Color = Color(0xFFADA8FF)

    val Canvas: Color = Color(0xFFF5F5FA)
    val Surface: Color = Color(0xFFFFFFFF)
    val Surface2: Color = Color(0xFFEFEFF6)
    val Ink: Color = Color(0xFF1A1A2E)
    val InkSoft: Color = Color(0xFF4C4C5C)
    val InkFaint: Color = Color(0xFF6C6C7E)
    val Line: Color = Color(0xFFE3E3EE)
    val LineStrong: Color = Color(0xFFCBCBDB)

    /**
     * Each status colour is paired with a much lighter Soft variant; keep each pair matched when
     * changing either.
     */
    val Ok: Color = Color(0xFF12804D)
    val OkSoft: Color = Color(0xFFE5F1EB)
    val Warn: Color = Color(0xFFA85C06)
    val WarnSoft: Color = Color(0xFFF5EBE1)
    val Danger: Color = Color(0xFFC2362B)
    val DangerSoft: Color = Color(0xFFF9EBEA)
    val Info: Color = Color(0xFF1F63C6)
    val InfoSoft: Color = Color(0xFFE9EFF9)
}
