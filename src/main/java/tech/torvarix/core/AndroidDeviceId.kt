package tech.torvarix.core

import android.content.Context
import kotlin.random.Random

/**
 * Till identifier: "till-" + 4 chars from `A-HJ-NP-Z2-9` (no look-alike characters, easy to read
 * aloud / type at the till). Generated once and persisted in shared preferences. Not a hardware id.
 */
object AndroidDeviceId {
    private const val PREFS = "tech.torvarix.mobile.device"
    private const val KEY = "device_id"

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Reuse the stored id, so a till keeps the same id across restarts.
        prefs.getString(KEY, null)?.let { return it }
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        // 32 symbols over 4 positions gives 32^4 = 1,048,576 possible ids.
        val generated = "till-" + (1..4).map { alphabet.random(Random.Default) }.joinToString("")
        // apply() writes in the background; the caller gets the id at once.
        prefs.edit().putString(KEY, generated).apply()
        return generated
    }
}
