package tech.torvarix.core

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json

/** Keeps the [SavedSession] on the device, in shared preferences, so a new start can resume it. */
object SessionStore {
    private const val PREFS = "tech.torvarix.mobile.session"
    private const val KEY = "session"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** The saved session, or null when there is none (or it can no longer be read). */
    fun load(): SavedSession? =
        prefs.getString(KEY, null)?.let { runCatching { Json.decodeFromString(SavedSession.serializer(), it) }.getOrNull() }

    fun save(session: SavedSession) {
        prefs.edit().putString(KEY, Json.encodeToString(SavedSession.serializer(), session)).commit()
    }

    fun clear() {
        prefs.edit().remove(KEY).commit()
    }
}
