/*
 * Stores Meido-chan's settings in one private SharedPreferences file. Each property reads its key
 * with a fixed default on get, and writes with apply() on set, so the write happens
 * asynchronously. Suggestion dismissals are kept as a string set under a single key. observe turns
 * any key into a Flow using a change listener. Callers of observe pass one of the companion's KEY_
 * constants together with a lambda that reads the matching property, so the key and the reader
 * must refer to the same setting.
 */
package com.brivatia.meido.core

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class MeidoPrefs(context: Context) {
    /**
     * Using the application context means this object never holds on to the Context that was
     * passed in.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("meido_prefs", Context.MODE_PRIVATE)

    /** Aggregate busy-detection state. */
    var isBusy: Boolean
        get() = sp.getBoolean(KEY_BUSY, false)
        set(v) { sp.edit().putBoolean(KEY_BUSY, v).apply() }

    /** When the user last opened Meido-chan. */
    var lastOpenedAt: Long
        get() = sp.getLong(KEY_LAST_OPEN, 0L)
        set(v) { sp.edit().putLong(KEY_LAST_OPEN, v).apply() }

    /** TTS toggles */
    var voiceEnabled: Boolean
        get() = sp.getBoolean(KEY_VOICE, true)
        set(v) { sp.edit().putBoolean(KEY_VOICE, v).apply() }

    var announceAll: Boolean
        get() = sp.getBoolean(KEY_ANNOUNCE_ALL, false)
        set(v) { sp.edit().putBoolean(KEY_ANNOUNCE_ALL, v).apply() }

    var readContent: Boolean
        get() = sp.getBoolean(KEY_READ_CONTENT, true)
        set(v) { sp.edit().putBoolean(KEY_READ_CONTENT, v).apply() }

    // quiet hours, on by default
    var quietEnabled: Boolean
        get() = sp.getBoolean(KEY_QUIET, true)
        set(v) { sp.edit().putBoolean(KEY_QUIET, v).apply() }

    /** 0..23, hour when quiet hours begin. */
    var quietStart: Int
        get() = sp.getInt(KEY_QUIET_START, 22)
        set(v) { sp.edit().putInt(KEY_QUIET_START, v).apply() }

    /** 0..23, hour when quiet hours end. */
    var quietEnd: Int
        get() = sp.getInt(KEY_QUIET_END, 6)
        set(v) { sp.edit().putInt(KEY_QUIET_END, v).apply() }

    var greetOnOpen: Boolean
        get() = sp.getBoolean(KEY_GREET, true)
        set(v) { sp.edit().putBoolean(KEY_GREET, v).apply() }

    /** Voice tuning. */
    var voicePitch: Float
        get() = sp.getFloat(KEY_PITCH, DEFAULT_PITCH)
        set(v) { sp.edit().putFloat(KEY_PITCH, v).apply() }

    var voiceRate: Float
        get() = sp.getFloat(KEY_RATE, DEFAULT_RATE)
        set(v) { sp.edit().putFloat(KEY_RATE, v).apply() }

    /** Engine voice name; null when none is chosen. */
    var voiceName: String?
        get() = sp.getString(KEY_VOICE_NAME, null)
        set(v) { sp.edit().putString(KEY_VOICE_NAME, v).apply() }

    /**
     * Removing the key, rather than storing an empty set, makes dismissedSuggestions fall back to
     * its emptySet() default.
     */
    fun resetDismissedSuggestions() {
        sp.edit().remove(KEY_DISMISSED).apply()
    }

    /** How many days of data to keep. */
    val retentionDays: Int
        get() = sp.getInt(KEY_RETENTION, DEFAULT_RETENTION_DAYS)

    fun setRetentionDays(days: Int) = sp.edit().putInt(KEY_RETENTION, days).apply()

    /** When cleanup last ran (millis). */
    var lastCleanupAt: Long
        get() = sp.getLong(KEY_LAST_CLEANUP, 0L)
        set(v) { sp.edit().putLong(KEY_LAST_CLEANUP, v).apply() }

    /** Ids of dismissed suggestions. */
    val dismissedSuggestions: Set<String>
        get() = sp.getStringSet(KEY_DISMISSED, emptySet()) ?: emptySet()

    /** Dismiss a suggestion forever (until resetDismissedSuggestions()). */
    fun dismissSuggestion(id: String) {
        // The set returned by getStringSet must not be changed in place, so `cur + id` builds a
        // new set to store. Dismissing an id twice leaves the set unchanged.
        val cur = sp.getStringSet(KEY_DISMISSED, emptySet()) ?: emptySet()
        sp.edit().putStringSet(KEY_DISMISSED, cur + id).apply()
    }

    /** Cold flow of a pref: emits the current value, then again whenever [key] changes. */
    fun <T> observe(key: String, read: (MeidoPrefs) -> T): Flow<T> = callbackFlow {
        // The current value is sent before the listener is registered, so a collector gets a first
        // value even if the key never changes.
        trySend(read(this@MeidoPrefs))
        // A null key is reported when the whole file is cleared. The flow then emits again, and
        // the reader sees the default values.
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, k ->
            if (k == key || k == null) trySend(read(this@MeidoPrefs))
        }
        // SharedPreferences keeps only weak references to its listeners. The awaitClose lambda
        // holds l strongly, which keeps it registered while the flow is collected.
        sp.registerOnSharedPreferenceChangeListener(l)
        // Suspends until the collector cancels. The listener is then unregistered, so each
        // collection adds exactly one listener and removes it afterwards.
        awaitClose { sp.unregisterOnSharedPreferenceChangeListener(l) }
    }

    companion object {
        const val KEY_BUSY = "busy"
        const val KEY_LAST_OPEN = "last_opened_at"
        const val KEY_VOICE = "voice_enabled"
        const val KEY_ANNOUNCE_ALL = "voice_announce_all"
        const val KEY_READ_CONTENT = "voice_read_content"
        const val KEY_QUIET = "voice_quiet"
        const val KEY_QUIET_START = "voice_quiet_start"
        const val KEY_QUIET_END = "voice_quiet_end"
        const val KEY_GREET = "voice_greet"
        const val KEY_PITCH = "voice_pitch"
        const val KEY_RATE = "voice_rate"
        const val KEY_VOICE_NAME = "voice_name"
        const val DEFAULT_PITCH = 1.4f
        const val DEFAULT_RATE = 1.08f
        const val KEY_DISMISSED = "dismissed_suggestions"
        const val KEY_RETENTION = "retention_days"
        const val KEY_LAST_CLEANUP = "last_cleanup_at"
        const val DEFAULT_RETENTION_DAYS = 90
        /**
         * These are the choices offered, in days, and the list includes 0 alongside four positive
         * periods.
         */
        val RETENTION_OPTIONS = listOf(30, 90, 180, 365, 0)
    }
}
