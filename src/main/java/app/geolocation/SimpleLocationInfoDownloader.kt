/*
 * Turns a device location fix into a location-info record. update keeps the fix as pending and
 * starts a LocationInfoLoadTask when the network is up. onTaskFinish hands a successful result to
 * the model's location manager and drops the pending fix. An error keeps the fix and asks the
 * Retrier to run retryTask, which restarts through startPending. While a fix is pending, the
 * network coming back also restarts the load, and clear cancels everything and resets the state.
 */
package app.geolocation

import net.Retrier

import location.LocationFix

import network.ConnectivityChecker

import rs.core.info
import rs.core.task.TaskEvent

class SimpleLocationInfoDownloader(private val label: String) : ViewController() {
    /**
     * Run by retrier; it requires a pending fix.
     */
    private val retryTask: () -> Unit

    private var pendingLocation: LocationFix? = null

    private var task: LocationInfoLoadTask? = null

    private val retrier: Retrier

    init {
        this.retryTask = task_@{
            info("SimpleLocationInfoDownloader.onRetry()")
            checkNotNull(this.pendingLocation)
            this.startPending();
        }

        this.retrier = Retrier(retryTask).apply {
            name = "SimpleLocationInfoDownloader"
            setEnabled(true)
        }
    }


    private fun onConnectionChange() {
        if (LocationManager.debug) {
            info("SimpleLocationInfoDownloader.onConnectionChange(), networkConnected=" + ConnectivityChecker.isAvailable())
        }
        // isActive means a fix is still pending, so nothing restarts after a success or after
        // clear.
        if (ConnectivityChecker.isAvailable() && isActive()) {
            startPending()
        }
    }

    private fun onTaskFinish(event: TaskEvent?) {
        val task = checkNotNull(event).getTask() as LocationInfoLoadTask

        info("SimpleLocationInfoDownloader.onTaskFinish()")

        // A cancelled task only logs and keeps the pending fix; no retry is scheduled for it.
        if(task.getError() != null) {
            info("error=${task.getError()}")
        } else if(task.isCancelled()) {
            info("cancelled")
        } else if(task.isSuccess()) {
            host.Host
                .getModel()
                .locationManager.putLocationInfo(task.getPosition().getLatitude(),
                        task.getPosition().getLongitude(),
                        task.accuracy,
                        task.time,
                        checkNotNull(task.getInfo()))
            pendingLocation = null
        }

        // Only errors schedule a retry; a success has already cleared pendingLocation.
        if(task.getError() != null) {
            checkNotNull(pendingLocation)
            retrier.scheduleRetry()
        }
    }

    /**
     * Cancels a running task before starting a new one for the pending fix; restarts always pass
     * forChart as false.
     */
    private fun startPending() {
        task?.run {
            if(isRunning())
                cancel()
        }
        val location = checkNotNull(this.pendingLocation) { "pendingLocation is null" }
        val task = this.createLoadTask(location, false)
        task.setOnFinishCallbackFun { this.onTaskFinish(it) }
        task.start()
        this.task = task
    }

    override fun clear() {
        task?.cancel()
        task = null
        this.finish()
    }

    /**
     * Any running load is cancelled first; when offline, the fix waits for onConnectionChange.
     */
    override fun update(location: LocationFix, forChart: Boolean) {
        info("SimpleLocationInfoDownloader.download(), (" + location.getLatitude() + ", " + location.getLongitude() + ")")
        this.pendingLocation = location
        task?.run {
            if(isRunning())
                cancel()
        }

        // The listener is added on every call and removed only in finish.
        ConnectivityChecker.getConnectionSignal().add(this::onConnectionChange)

        if(!ConnectivityChecker.isAvailable()) return

        val task = this.createLoadTask(location, forChart)
        task.setOnFinishCallbackFun { this.onTaskFinish(it) }
        task.start()
        this.task = task
    }

    override fun isActive(): Boolean {
        return pendingLocation != null
    }

    private fun createLoadTask(location: LocationFix, forChart: Boolean): LocationInfoLoadTask {
        val taskParams = LocationInfoLoadTaskParams(location.getLatitude().toFloat(), location.getLongitude().toFloat())
        taskParams.clientItem = label
        val task = LocationInfoLoadTask(taskParams)
        task.setSilent(true)
        // Accuracy and time travel with the task so that onTaskFinish can pass them to
        // putLocationInfo.
        task.accuracy = location.getAccuracy()
        task.time = location.getTime()
        task.forChart = forChart

        task.setName("LocationInfoLoadTask from SimpleLocationInfoDownloader")
        return task
    }

    /**
     * Cancels pending retries, unsubscribes from connectivity changes and forgets both the task
     * and the pending fix.
     */
    private fun finish() {
        info("SimpleGeoLocationInfoDownloader.finish()")

        this.retrier.cancel()
        ConnectivityChecker.getConnectionSignal().remove(this::onConnectionChange)
        task = null
        this.pendingLocation = null
    }
}
