/*
 * A one-shot task: doStart registers a single-update listener on the main looper and arms a 60 s
 * timeout. The first of a fix, the provider being switched off, or the timeout ends the task.
 * doFinish then cancels the timeout and removes the listener, whichever way the task ended.
 */
package location

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import rs.core.RsError
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController

/**
 * One fix asked of the [service]'s provider: the fix goes out on the service's location signal and
 * the request finishes; it fails when the provider is switched off or no fix came within a minute.
 */
class LocationRequest internal constructor(private val service: LocationService) : Task2() {
    private val timeout = Runnable { fail(RsError("location", "timeout")) }

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            // The fix goes out on the service's signal before done, so listeners already have it
            // when the task completes.
            service.onFix(LocationFix.of(location))
            done()
        }

        override fun onProviderDisabled(provider: String) = fail(RsError("location", "provider disabled"))

        override fun onProviderEnabled(provider: String) {
        }

        @Deprecated("Deprecated in Android")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }
    }

    private fun fail(error: RsError) {
        // Errors go to the service's error signal as well as to the task's own result.
        service.onError(error)
        errorFinish(error)
    }

    override fun doStart() {
        service.requestSingleFix(listener)
        ThreadController.main.postDelayed(timeout, TIMEOUT_MS)
    }

    override fun doFinish(event: TaskEvent) {
        ThreadController.main.cancel(timeout)
        service.removeFixListener(listener)
    }

    private companion object {
        const val TIMEOUT_MS = 60_000L
    }
}
