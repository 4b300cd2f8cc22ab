/*
 * A thin wrapper over the app's "options" SharedPreferences. Each getter reads a key with a
 * default, and each setter writes one key with apply. Two helpers handle the first-run timestamp,
 * one in the current preference file and one in the legacy default file.
 */
package yo.core.options

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import base.App

/**
 * Where the app's options are kept: the "options" shared preferences, written at once. The
 * timestamp is when the app first ran; versions before 844 kept it in the default preferences
 * (the legacy timestamp). [isMigrationDone] tells whether the 9.0.4 migration has run.
 */
object OptionsStorage {
    private const val TIMESTAMP = "timestamp"

    /**
     * Looked up on every access; Android returns the same SharedPreferences instance for a given
     * name within the process.
     */
    private val prefs: SharedPreferences
        get() = App.getInstance().getSharedPreferences("options", Context.MODE_PRIVATE)

    @JvmStatic
    fun contains(key: String): Boolean = prefs.contains(key)

    @JvmStatic
    fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)

    /**
     * apply updates the in-memory values at once and writes them to disk in the background.
     */
    @JvmStatic
    fun setBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    @JvmStatic
    fun getLong(key: String, default: Long): Long = prefs.getLong(key, default)

    @JvmStatic
    fun setLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    @JvmStatic
    fun getFloat(key: String, default: Float): Float = prefs.getFloat(key, default)

    @JvmStatic
    fun setFloat(key: String, value: Float) = prefs.edit().putFloat(key, value).apply()

    @JvmStatic
    fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * A null value removes the key, so getString returns null again afterwards.
     */
    @JvmStatic
    fun setString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    /**
     * Returns 0 when no timestamp was stored.
     */
    @JvmStatic
    fun getTimestamp(): Long = getLong(TIMESTAMP, 0L)

    @JvmStatic
    fun setTimestamp(value: Long) = setLong(TIMESTAMP, value)

    @JvmStatic
    fun getLegacyTimestamp(): Long = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getLong(TIMESTAMP, 0L)

    @JvmStatic
    fun isMigrationDone(): Boolean = getBoolean(MIGRATION_DONE, false)

    fun setMigrationDone() = setBoolean(MIGRATION_DONE, true)

    private const val MIGRATION_DONE = "migration_done"
}
