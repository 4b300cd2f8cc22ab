/*
 * Reports sky inference metrics: step timings are only written to the local log, while errors and
 * wait times are sent as analytics events carrying a single string parameter.
 */
package yo.lib.mp.model.server.ml

import analytics.EventTracker
import rs.core.p

object InferenceAnalytics {
    fun logInferenceExecutionTime(
        step: String,
        deltaMs: Long,
    ) {
        p("server_sky_inference: $step $deltaMs ms")
    }

    fun logServerInferenceError(cause: String) {
        EventTracker.logEvent("server_sky_inference_error", HashMap<String, String>().also {
            it["cause"] = cause
        })
    }

    fun logServerInferenceWaitTimeInMillis(msec: Long) {
        EventTracker.logEvent("server_sky_inference_time", HashMap<String, String>().also {
            it["time_msec"] = msec.toString()
        })
    }
}
