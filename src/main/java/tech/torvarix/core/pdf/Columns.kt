package tech.torvarix.core.pdf

/** Horizontal positions of the item table's columns: end of the name column, quantity, rate and amount. */
data class Columns(val nameEnd: Float, val qty: Float, val rate: Float, val amount: Float)
