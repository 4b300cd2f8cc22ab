/*
 * Every event becomes one info line under the Analytics tag: the bare name, or the name followed
 * by the map's printed form.
 */
package analytics

import android.util.Log

/**
 * The app's analytics events. No analytics service is reachable, so each event is written to
 * Android's log with its parameters.
 */
object Analytics {
    private const val TAG = "Analytics"

    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>?) {
        Log.i(TAG, if (params == null) name else "$name $params")
    }
}
