/*
 * Keeps app state in one private SharedPreferences file, with each property reading its key on
 * every get and writing through apply() on every set. Writes show up in memory at once and reach
 * disk later. The string caches hold raw text whose format is left to callers. Set properties copy
 * on both read and write, since a set returned by SharedPreferences must not be changed. deviceId
 * makes and stores its value on first read.
 */
package net.galbevio.app

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * The context is used only to open the preferences and is not kept as a field.
 */
class Store(ctx: Context) {
    /**
     * Every key below lives in this one file, so renaming a key loses what is stored under it.
     */
    private val prefs: SharedPreferences = ctx.getSharedPreferences("tf", Context.MODE_PRIVATE)
    /**
     * SharedPreferences treats putting null as removing the key, so assigning null makes the
     * getter return null again.
     */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply() }
    /**
     * Null means nothing is cached yet, as on a first run.
     */
    var sessionsCache: String?
        get() = prefs.getString("sessions", null)
        set(v) { prefs.edit().putString("sessions", v).apply() }
    var configCache: String?
        get() = prefs.getString("config", null)
        set(v) { prefs.edit().putString("config", v).apply() }
    var resultsCache: String?
        get() = prefs.getString("results", null)
        set(v) { prefs.edit().putString("results", v).apply() }
    var productsCache: String?
        get() = prefs.getString("products", null)
        set(v) { prefs.edit().putString("products", v).apply() }
    // The watched sessions, by slug.
    var watched: Set<String>
        get() = prefs.getStringSet("watched", emptySet())?.toSet() ?: emptySet()
        set(v) { prefs.edit().putStringSet("watched", v.toSet()).apply() }
    // A lasting device id, made and kept on first use.
    val deviceId: String get() {
        // Returns any stored id, so later reads never make a new one.
        prefs.getString("device", null)?.let { return it }
        // Stripping the dashes from a random UUID leaves 32 hex characters.
        val id = UUID.randomUUID().toString().replace("-", "")
        // apply() updates memory at once, so a read later in the same run sees this id before the
        // disk write ends.
        prefs.edit().putString("device", id).apply()
        return id
    }
    // The newest notice id held (a Unix time in seconds), the newest read, and the list.
    var lastNotice: Long
        get() = prefs.getLong("last_notice", 0L)
        set(v) { prefs.edit().putLong("last_notice", v).apply() }
    /**
     * Defaults to 0, the same as lastNotice, so the two start out equal.
     */
    var seenNotice: Long
        get() = prefs.getLong("seen_notice", 0L)
        set(v) { prefs.edit().putLong("seen_notice", v).apply() }
    var noticesCache: String?
        get() = prefs.getString("notices", null)
        set(v) { prefs.edit().putString("notices", v).apply() }
    /**
     * A missing key gives an empty set, and the copy keeps callers off the instance
     * SharedPreferences hands out.
     */
    private fun strSet(k: String) = prefs.getStringSet(k, emptySet())?.toSet() ?: emptySet()

    // When the app first ran (ms).
    var installAt: Long
        get() = prefs.getLong("install_at", 0L)
        set(v) { prefs.edit().putLong("install_at", v).apply() }
    // The opened sessions, by order.
    var opened: Set<String>
        get() = strSet("opened")
        set(v) { prefs.edit().putStringSet("opened", v.toSet()).apply() }
    // When a session was last opened, and when the last reminder went (ms).
    var lastProgressAt: Long
        get() = prefs.getLong("progress_at", 0L)
        set(v) { prefs.edit().putLong("progress_at", v).apply() }
    /**
     * Zero when unset, so any time measured from it starts at the epoch.
     */
    var lastRemindAt: Long
        get() = prefs.getLong("remind_at", 0L)
        set(v) { prefs.edit().putLong("remind_at", v).apply() }
    /**
     * Reads false until something sets it.
     */
    var startSent: Boolean
        get() = prefs.getBoolean("start_sent", false)
        set(v) { prefs.edit().putBoolean("start_sent", v).apply() }
    // Reminders sent since the last progress, and the next message's turn.
    var remindCount: Int
        get() = prefs.getInt("remind_count", 0)
        set(v) { prefs.edit().putInt("remind_count", v).apply() }
    /**
     * Stored as given, with no wrapping here, so any bound on it is up to the caller.
     */
    var remindIdx: Int
        get() = prefs.getInt("remind_idx", 0)
        set(v) { prefs.edit().putInt("remind_idx", v).apply() }
    /**
     * The setter stores a copy, so later changes to the caller's set do not alter what is kept.
     */
    var pendingSeen: Set<String>
        get() = strSet("seen_pending")
        set(v) { prefs.edit().putStringSet("seen_pending", v.toSet()).apply() }
    var reportedSeen: Set<String>
        get() = strSet("seen_reported")
        set(v) { prefs.edit().putStringSet("seen_reported", v.toSet()).apply() }
    /**
     * Reads 1.0f, unscaled text, when nothing is stored.
     */
    var textScale: Float
        get() = prefs.getFloat("scale", 1.0f)
        set(v) { prefs.edit().putFloat("scale", v).apply() }

}
