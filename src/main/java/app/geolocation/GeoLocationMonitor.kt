/*
 * Turns raw location fixes from an assignable LocationService into completions of pending
 * LocationRequestTasks and into updates of the location state held by locationManager. A fix
 * within 500 m of the stored coordinates finishes every task at once with lastInfo. A farther fix
 * goes to the view controller, and the tasks wait until onLocationInfoKnown delivers the resolved
 * LocationInfo. updateMonitoring switches monitoring on the service from two sources, the
 * requestMonitoring/releaseMonitoring counter and the task list, and only while connectivity is
 * available. setLocationService must run before any method that calls getLocationService, or those
 * calls throw.
 */
package app.geolocation

import platform.AppContext
import platform.PlatformType
import json.JsonUtils
import location.LocationFix
import location.LocationRequest
import location.LocationService
import nav.DebugFlags
import network.ConnectivityChecker
import time.StringUtils
import math.GeoMath
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.event.Signal
import rs.core.p

class GeoLocationMonitor(private val locationManager: LocationManager) {
    private var started = false
    /**
     * Holds the single in-flight request from startAndroidRequest; while it is non-null a second
     * one cannot start, and the request's finish signal clears it.
     */
    private var androidRequest: LocationRequest? = null
    /**
     * Balance of requestMonitoring minus releaseMonitoring calls; any nonzero value makes
     * updateMonitoring want monitoring on.
     */
    private var monitoringRequests = 0
    /**
     * Set by onLocationInfoKnown and restoreLastLocation and handed to tasks as their result; it
     * may still be null when a nearby fix finishes them.
     */
    var lastInfo: LocationInfo? = null
        private set
    @JvmField
    val dispatcher = Signal()
    private var locationService: LocationService? = null

    /**
     * Ordered oldest first; onLocationInfoKnown moves a repeated id to the end and keeps at most
     * 50 entries.
     */
    val visitedIds = ArrayList<String>()

    /**
     * The three handlers are held as fields so that setLocationService can detach the exact same
     * references from the old service; onFix throws if the service reports a null fix.
     */
    private val onFix: (LocationFix?) -> Unit = { info -> onLocationChange(checkNotNull(info)) }
    private val onError: (RsError) -> Unit = { error -> notifyTasksError(error) }
    private val onUpdateRequested: () -> Unit = { locationManager.onLocationServiceUpdate() }

    companion object ProviderNames {
        @JvmField
        var debugEnabled = false
        fun getProviderName() : String {
            return if (AppContext.platform == PlatformType.HUAWEI) {
                "huawei_fused"
            } else {
                "google_fused"
            }
        }
    }

    /**
     * Pending tasks. Loops over them iterate a copy because a finishing LocationRequestTask calls
     * removeTask from doFinish, which changes this list.
     */
    private val tasks = ArrayList<LocationRequestTask>()

    private fun startAndroidRequest() {
        // Only one request may run at a time; requestMonitoring checks androidRequest before
        // calling this.
        androidRequest?.let { throw IllegalStateException("androidLocationRequestTask is already running") }

        val request = getLocationService().createRequest()
        // Stored before subscribing and starting, so a finish signal, even one raised during
        // start, clears the field; a null request leaves the field null.
        androidRequest = request
        request?.let { task ->
            task.onFinishSignal.subscribe {
                androidRequest = null
                // Once the one-shot request ends, monitoring is re-evaluated from the counter and
                // the task list.
                updateMonitoring()
            }
            task.start()
        }
    }

    // загрузка нужна, если прежних координат нет или сдвиг больше 500 метров
    private fun needDownloadLocationInfo(lat: Double, lon: Double, info: LocationFix): Boolean {
        val lat2 = info.latitude()
        val lon2 = info.longitude()

        // NaN stored coordinates mean there is no earlier position, so a lookup is always needed.
        // Otherwise the threshold is strict: a distance of 500 gives false and 501 gives true.
        val needDownload = when {
            lat.isNaN() || lon.isNaN() -> true
            else -> {
                val d = GeoMath.distance(lat, lon, lat2, lon2)
                val need = d > 500

                if (debugEnabled && !LocationService.quiet){
                    p("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=$need\ndistance between location and last lastGeoLocation is $d meters")
                }

                need
            }
        }

        return needDownload
    }

    private fun onLocationChange(info: LocationFix) {
        if (debugEnabled) {
            p("GeoLocationMonitor.locationChange(), ${info.latitude()},${info.longitude()}, accuracy=${info.accuracy()}")
        }

        // Holds the coordinates last written by onLocationInfoKnown, which are compared with the
        // new fix.
        val locInfo = locationManager.locationState()
        val needDownload = needDownloadLocationInfo(locInfo.latitude, locInfo.longitude, info)

        if (needDownload) {
            p("Significant location-change, ${info.latitude()},${info.longitude()}, accuracy=${info.accuracy()}, distance=${GeoMath.distance(locInfo.latitude, locInfo.longitude, info.latitude(), info.longitude())}")
        }

        val viewController = checkNotNull(locationManager.viewController())
        val viewControllerActive = viewController.isActive

        // Nearby fix: the current place still holds, so its last-seen timestamp is refreshed and
        // an active view controller is cleared.
        if (!needDownload) {
            locInfo.setLastCityIdTimestamp(StringUtils.now())

            if (viewControllerActive) {
                viewController.clear()
            }
        }

        // Far fix: the view controller receives the fix and the tasks stay pending until
        // onLocationInfoKnown or notifyTasksError finishes them.
        if (needDownload) {
            viewController.update(info, false)
            return
        }

        val copy = tasks.toList()
        for (task in copy) {
            // Tasks receive the cached lastInfo, which is null if nothing has been resolved or
            // restored yet.
            task.finishWith(lastInfo, null)
        }
    }

    private fun notifyTasksError(error: RsError) {
        // Fails every pending task with the service error, iterating a copy for the same reason as
        // onLocationChange.
        val copy = tasks.toTypedArray()
        for (task in copy) {
            task.finishWith(null, error)
        }
    }

    private  fun updateMonitoring() {
        // Example: one task pending, counter 0 and network up gives true; with the network down it
        // gives false, and an enabled service is disabled.
        val needMonitoring = (monitoringRequests != 0 || !tasks.isEmpty()) && ConnectivityChecker.isAvailable()

        if (debugEnabled) {
            p("GeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")
        }

        // Returns early when the service already matches, so repeated calls do not toggle it.
        if (getLocationService().isEnabled() == needMonitoring) {
            return
        }

        if (!needMonitoring) {
            getLocationService().disable()
        } else {
            getLocationService().enable()
        }
    }

    /**
     * Writes one {"id": ...} object per visited id, oldest first, in the form readVisitedLocations
     * reads back.
     */
    fun writeVisitedLocations(parent: MutableList<JsonObject>) {
        for (id in this.visitedIds) {
            val item = LinkedHashMap<String, JsonElement>()
            JsonUtils.putString(item, "id", id)
            parent.add(JsonObject(item))
        }
    }

    fun getLocationService(): LocationService {
        // Throws until setLocationService has been called.
        return locationService ?: throw NullPointerException("locationService is not assigned yet")
    }

    fun onLocationInfoKnown(
        lat: Double,
        lon: Double,
        alt: Double,
        accuracy: Float,
        info: LocationInfo
    ) {
        // Moves the id to the end: an existing entry is removed first, so this path never adds a
        // duplicate.
        val id = info.id
        this.visitedIds.indexOf(id)
            .takeIf { it != -1 }
            ?.let(this.visitedIds::removeAt)

        this.visitedIds.add(id)

        // храним не больше 50 последних локаций
        if (this.visitedIds.size > 50) {
            // Example: 50 ids plus a new one gives 51, so the oldest at index 0 is dropped; a
            // repeated id leaves the size unchanged.
            this.visitedIds.removeAt(0)
        }

        this.lastInfo = info

        if (debugEnabled) {
            p("locationInfoKnown(), id=$id, name=${info.displayName()}")
        }

        val storedInfo = LocationCache.get(id)

        // Throws IllegalStateException when the cache has no entry; by then visitedIds and
        // lastInfo have already been updated.
        if (storedInfo == null) {
            error("LocationInfo is null for locationId=$id")
        }

        val locInfo = locationManager.locationState().also {
            it.setLatLon(lat, lon)
        }

        locInfo.setAltitude(alt)
        locInfo.setAccuracy(accuracy)

        // cityIdStored comes from the new id, cityIdNow from the id already in the state, and
        // oldCityIdStored is that stored id itself; all three are normalized before comparing.
        val cityIdStored = IdConverter.normalize(locationManager.resolveLocationId(id))
        val oldCityIdStored = IdConverter.normalize(locInfo.locationId)
        val cityIdNow = IdConverter.normalize(locationManager.resolveLocationId(locInfo.locationId))

        // Example: first=0 and last=9000000 differ by more than 7200000, so onCityChanged receives
        // the previous city; the new city's first timestamp starts now in either case.
        if (cityIdNow != cityIdStored) {
            // 7200000 мс = 2 часа
            if (
                cityIdNow != null &&
                !StringUtils.isUnset(locInfo.firstCityIdTimestamp) &&
                !StringUtils.isUnset(locInfo.lastCityIdTimestamp) &&
                locInfo.lastCityIdTimestamp - locInfo.firstCityIdTimestamp > 7200000L
            ) {
                locationManager.onCityChanged(cityIdNow)
            }

            locInfo.setFirstCityIdTimestamp(StringUtils.now())
        }

        // The raw new id is stored whenever it differs from the normalized stored id.
        if (oldCityIdStored != id) {
            locInfo.setLocationId(id)
        }

        // The last timestamp is refreshed on every call. The state is flushed before dispatching
        // so listeners read the new values, and tasks finish last.
        locInfo.setLastCityIdTimestamp(StringUtils.now())
        locInfo.flushChanges()
        this.dispatcher.dispatch(null)

        val tasksCopy = tasks.toList()
        for (i in tasksCopy.indices) {
            tasksCopy[i].finishWith(info, null)
        }
    }

    /**
     * Accepts null; re-evaluating lets the service be disabled once the last task and the last
     * monitoring request are gone.
     */
    fun removeTask(task: LocationRequestTask?) {
        tasks.remove(task)
        updateMonitoring()
    }

    fun addTask(task: LocationRequestTask) {
        tasks.add(task)

        // When started, a task may be answered at once with lastInfo if the view controller is
        // inactive; otherwise monitoring is re-evaluated so the new task can switch the service
        // on.
        if(started) {
            val viewControllerActive = checkNotNull(locationManager.viewController()).isActive
            if (lastInfo != null && !viewControllerActive) {
                task.finishWith(lastInfo, null)
            }
        } else {
            updateMonitoring()
        }
    }

    fun readVisitedLocations(array: JsonArray?) {
        // Replaces the list: a null array leaves it empty, and entries without an id are skipped.
        visitedIds.clear()
        if (array != null) {
            for (i in 0..<array.size) {
                val id = JsonUtils.getString(array[i], "id")
                if (id != null) {
                    this.visitedIds.add(id)
                }
            }

            if (DebugFlags.verbose) {
                p("visitedLocations read...")
                for (id in visitedIds) {
                    val info = LocationCache.get(id)
                    p("$id, ${info?.displayName()}")
                }
            }
        }
    }

    fun startMonitoring() {
        // Does nothing while no service is assigned, unlike requestMonitoring, which throws.
        locationService?.startMonitoring()
    }

    fun releaseMonitoring() {
        // Must be paired with an earlier requestMonitoring; an unmatched call throws
        // IllegalStateException.
        check(monitoringRequests != 0) { "monitoringRequestCount is 0" }
        monitoringRequests--
        updateMonitoring()
    }

    fun suspendMonitoring() {
        locationService?.suspendMonitoring()
    }

    fun requestMonitoring() {
        // The counter rises even when no request starts. A one-shot request runs only if the
        // service is off and none is in flight, and monitoring is re-evaluated when that request
        // finishes.
        monitoringRequests++
        val isActive = getLocationService().isEnabled() || androidRequest != null
        if (isActive) {
            return
        }

        startAndroidRequest()
    }

    fun setLocationService(service: LocationService) {
        // Assigning the same service again does nothing. Otherwise the old service is detached
        // from the three handlers and disposed before the new one is wired up and locationManager
        // is notified.
        if (locationService == service) {
            return
        }

        locationService?.let {
            it.locationSignal().removeListener(onFix)
            it.errorSignal().removeListener(onError)
            it.updateSignal().removeCallback(onUpdateRequested)
            it.dispose()
        }

        locationService = service

        service.apply {
            locationSignal().addListener(onFix)
            errorSignal().addListener(onError)
            updateSignal().addCallback(onUpdateRequested)
        }

        locationManager.onLocationServiceChanged()
    }

    fun restoreLastLocation() {
        // Restores lastInfo from the cache for the stored id, giving null if the id is not cached,
        // and adds the id to visitedIds without the 50-entry trim.
        val locId = locationManager.locationState().locationId
        if(locId != null) {
            this.lastInfo = LocationCache.get(locId)
            if(!this.visitedIds.contains(locId)) {
                this.visitedIds.add(locId)
            }
        }
    }
}
