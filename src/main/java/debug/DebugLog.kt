/*
 * Formats the message with String.format and writes it at debug level under one fixed tag.
 */
package debug

import android.util.Log

/** Debug lines to Android's log, the message made with String.format from its arguments. */
object DebugLog {
    private const val TAG = "DebugLog"

    @JvmStatic
    fun log(format: String, vararg args: Any?) {
        Log.d(TAG, String.format(format, *args))
    }
}
