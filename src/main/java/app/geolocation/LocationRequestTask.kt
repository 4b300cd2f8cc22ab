/*
 * A one-shot task that yields a LocationInfo through resultInfo. On start it completes at once
 * from host.lastInfo when useCachedInfo is set and a value exists. Otherwise it registers with the
 * host and arms a timeout that fails it after timeoutMs. The host ends it through finishWith, and
 * doFinish undoes the timer and the registration.
 */
package app.geolocation

import time.TimeoutTimer
import nav.Diagnostics
import rs.core.RsError
import rs.core.event.SignalListener
import rs.core.p
import rs.core.task.Task2
import rs.core.task.TaskEvent

class LocationRequestTask(private val host: GeoLocationMonitor) : Task2() {
    @JvmField
    var resultInfo: LocationInfo? = null
    @JvmField
    var useCachedInfo = false
    @JvmField
    var timeoutMs: Long = 5000L
    private var timer: TimeoutTimer? = null
    /**
     * True when the task was answered from the cache, so doFinish skips tearing down a timer and
     * registration that never happened.
     */
    private var cacheHit = false

    init {
        name = "GeoLocationRequestTask()"
    }

    private val timeoutListener: SignalListener<TimeoutTimer> = object : SignalListener<TimeoutTimer> {
        override fun onEvent(value: TimeoutTimer) {
            if (GeoLocationMonitor.debugEnabled) {
                p("GeoLocationMonitor.onTimeOut()")
            }

            errorFinish(RsError("Error", "timeout"))
        }
    }

    private fun startLocating() {
        val cachedInfo = host.lastInfo
        val shouldUseCache = useCachedInfo && (cachedInfo != null)

        if (shouldUseCache) {
            resultInfo = cachedInfo
            cacheHit = true
            done()
            return

        }

        val newTimer = TimeoutTimer(timeoutMs, 1)
        newTimer.onTick.add(timeoutListener)
        newTimer.start()
        timer = newTimer
        host.addTask(this)
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)

        if (cacheHit) {
            return
        }

        timer?.let {
            it.onTick.remove(timeoutListener)
            it.stop()
        }
        timer = null

        // Removing the task also lets the host turn monitoring off when no work is left.
        host.removeTask(this)
    }

    override fun doStart() {
        Diagnostics.getInstance().check()

        if (GeoLocationMonitor.debugEnabled) {
            p("LocationRequestTask.doStart()")
        }

        startLocating()
    }

    fun finishWith(info: LocationInfo?, error: RsError?) {
        if (error != null) {
            errorFinish(error)
        } else {
            resultInfo = info
            done()
        }
    }
}
