/*
 * Provides named accessors for app-wide options, each reading or writing its own key in
 * OptionsStorage. It also keeps a list of recent landscape ids, stored as one comma-joined string.
 */
package yo.core.options

import app.permission.AppUtils
import base.App

/**
 * The app's general options, in [OptionsStorage]. [getVersionCode] is the version of the app that
 * wrote the options; before any has, the running one's.
 */
object GeneralOptions {
    @JvmField
    val accelerometer = BooleanOption("accelerometer", true)

    /**
     * Private; callers reach it through bottomStrip(), which Java calls as a static method.
     */
    private val bottomStrip = BooleanOption("bottom_strip", true)

    /** The landscapes shown last, the latest first. */
    @JvmField
    val recentLandscapes = RecentLandscapes()

    @JvmStatic
    fun getVersionCode(): Long = OptionsStorage.getLong("version_code", AppUtils.getVersionCode(App.getInstance()))

    @JvmStatic
    fun bottomStrip(): BooleanOption = bottomStrip

    @JvmStatic
    fun isPowerSavingMode(): Boolean = OptionsStorage.getBoolean("power_saving", false)

    @JvmStatic
    fun isCopyrightHidden(): Boolean = OptionsStorage.getBoolean("copyright_hidden", false)

    @JvmStatic
    fun setLandscapeSelected(value: Boolean) = OptionsStorage.setBoolean("landscape_selected", value)

    @JvmStatic
    fun setPhotoLandscapeEnabled(value: Boolean) = OptionsStorage.setBoolean("photo_landscape_enabled", value)

    @JvmStatic
    fun isSettingsUpgraded(): Boolean = OptionsStorage.getBoolean("settings_upgraded", false)

    @JvmStatic
    fun setSettingsUpgraded(value: Boolean) = OptionsStorage.setBoolean("settings_upgraded", value)

    /** Options of versions before 1335 that the settings upgrade turns off. */
    @JvmStatic
    fun setFirstLegacyOption(value: Boolean) = OptionsStorage.setBoolean("legacy_option_1", value)

    @JvmStatic
    fun setSecondLegacyOption(value: Boolean) = OptionsStorage.setBoolean("legacy_option_2", value)

    /**
     * Writes any key it is given, not only the named options above.
     */
    @JvmStatic
    fun setLong(key: String, value: Long) = OptionsStorage.setLong(key, value)

    /** The ids of the landscapes shown last, at most [MAX], kept comma-separated. */
    class RecentLandscapes {
        // An unset key gives an empty list. Empty entries from the split, such as those of "" or
        // "a,,b", are dropped.
        fun getIds(): List<String> = OptionsStorage.getString(KEY)?.split(',')?.filter { it.isNotEmpty() } ?: emptyList()

        /** Puts [id] first, once. */
        fun add(id: String) {
            // For a stored "a,b,c", add("b") gives "b,a,c" and add("d") gives "d,a,b,c". With ten
            // ids already stored, a new one pushes out the last.
            val ids = listOf(id) + (getIds() - id)
            OptionsStorage.setString(KEY, ids.take(MAX).joinToString(","))
        }

        private companion object {
            const val KEY = "recent_landscapes"
            const val MAX = 10
        }
    }
}
