/*
 * Forwards messages to android.util.Log: debug under the caller's tag, and warn, error and
 * exception under the fixed tag AppLog. @JvmStatic lets Java call them as static methods.
 */
package logging

import android.util.Log

/** The app's plain log to Android's log, for the Java screens. */
object AppLog {
    private const val TAG = "AppLog"

    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun warn(message: String) {
        Log.w(TAG, message)
    }

    @JvmStatic
    fun error(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun exception(e: Throwable) {
        Log.e(TAG, "exception", e)
    }
}
