/*
 * Builds invoice numbers from a filtered device id, a local date-time stamp and a random tail, and
 * checks strings against the allowed pattern; next reads the clock once, so all stamp fields come
 * from one instant.
 */
package tech.torvarix.core

import kotlin.random.Random
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Generates invoice numbers from a sanitized device id, a timestamp and a random suffix.
 * Kept within the [A-Za-z0-9._,-] charset and 50-char limit.
 */
object InvoiceNumber {
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val allowed = Regex("^[A-Za-z0-9._,-]{1,50}$")

    fun next(deviceId: String): String {
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        // Yields yyMMdd-HHmmss, e.g. 7 March 2025 09:15:02 gives 250307-091502.
        val stamp = buildString {
            append(now.year.toString().takeLast(2))
            append(now.monthNumber.toString().padStart(2, '0'))
            append(now.dayOfMonth.toString().padStart(2, '0'))
            append('-')
            append(now.hour.toString().padStart(2, '0'))
            append(now.minute.toString().padStart(2, '0'))
            append(now.second.toString().padStart(2, '0'))
        }
        val tail = (1..6).map { ALPHABET[Random.nextInt(ALPHABET.length)] }.joinToString("")
        // Keeps letters, digits, '-' and '_', then the first 12 of those; an empty id leaves the
        // result starting with '-'.
        val safeDevice = deviceId.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(12)
        return "$safeDevice-$stamp-$tail".take(50)
    }

    fun isValid(s: String) = allowed.matches(s)
}
