/*
 * Reads typed values from a screen's Bundle: null for a missing string, the given default for a
 * missing number or flag.
 */
package screen

import android.os.Bundle

/** The arguments a screen was opened with. */
class ScreenArguments(private val bundle: Bundle) {
    fun getString(key: String): String? = bundle.getString(key)

    fun getDouble(key: String, default: Double): Double = bundle.getDouble(key, default)

    fun getBoolean(key: String, default: Boolean): Boolean = bundle.getBoolean(key, default)
}
