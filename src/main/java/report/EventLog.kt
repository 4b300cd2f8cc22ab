/*
 * Passes each event and its optional parameters unchanged to Analytics.logEvent.
 */
package report

import analytics.Analytics

/** The analytics events under the name the Java screens use. */
object EventLog {
    @JvmStatic
    fun logEvent(name: String, params: Map<String, String>?) = Analytics.logEvent(name, params)
}
