/*
 * Keeps crash-report keys in one ordered map and writes to Android's log. Many aliases funnel into
 * two calls. The key-value ones go into setValue. The Throwable ones go into logException, which
 * logs the whole map with the stack trace. Plain messages go straight to the info log.
 */
package logging

import android.util.Log

/**
 * The app's crash-report log: custom keys kept for the next report, messages, and reported
 * exceptions. No crash service is reachable, so messages and reports go to Android's log; a
 * report carries the keys set so far.
 */
object Logger {
    private const val TAG = "Logger"
    /**
     * Insertion order: a report lists keys in the order they were first set, and setting a key
     * again replaces its value in place. Nothing removes entries, so every report holds all keys
     * set so far.
     */
    private val keys = LinkedHashMap<String, Any?>()

    /** The same logger, for callers that reach it as `Logger.instance`. */
    @JvmField
    val instance: Logger = this

    /**
     * Synchronized on Logger together with logException, so a report never reads the map while
     * another thread writes it.
     */
    @Synchronized
    fun setValue(key: String, value: Any?) {
        keys[key] = value
    }

    fun putString(key: String, value: String?) = setValue(key, value)

    fun putBoolean(key: String, value: Boolean) = setValue(key, value)

    fun putInt(key: String, value: Int) = setValue(key, value)

    fun logInt(key: String, value: Int) = setValue(key, value)

    fun putValue(key: String, value: Any?) = setValue(key, value)

    fun putParam(key: String, value: Any?) = setValue(key, value)

    fun putExtra(key: String, value: Any?) = setValue(key, value)

    fun setExtra(key: String, value: Any?) = setValue(key, value)

    fun logValue(key: String, value: Any?) = setValue(key, value)

    fun w(key: String, value: Any?) = setValue(key, value)

    fun log(key: String, value: Any?) = setValue(key, value)

    @JvmStatic
    fun log(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun logWithTag(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    /** Reports [t] with the custom keys set so far. */
    @Synchronized
    fun logException(t: Throwable) {
        Log.e(TAG, "keys=$keys", t)
    }

    fun reportException(t: Throwable) = logException(t)

    fun reportError(t: Throwable) = logException(t)

    fun logError(t: Throwable) = logException(t)

    fun error(t: Throwable) = logException(t)

    fun report(t: Throwable) = logException(t)

    fun exception(t: Throwable) = logException(t)
}
