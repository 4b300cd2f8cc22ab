/*
 * Keeps the user's location state, together with flags for what changed in it. Setters edit fields
 * and mark a LocationManagerDelta. commit swaps in a fresh delta, dispatches the old one on
 * onChange, and then may load the weather. Saving is blocked until a load has finished, so the
 * defaults that beforeLoad sets never overwrite the stored state; afterLoad then marks everything
 * as changed and commits. Following the device goes through the permission check in followDevice
 * before the monitor is asked to watch.
 */
package app.geolocation

import app.database.DatabaseHolder
import app.permission.LocationPermissions
import base.App
import json.JsonUtils
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import location.LocationService
import model.ModelHolder
import rs.core.event.AdEventListener
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.core.event.Signal
import rs.core.p
import java.util.Locale
import app.location.LocationInfo as GeoLocationInfo

/**
 * The user's locations: the ids of the places in the list, the home ("#home", which is a place
 * or "#auto", the place where the device is) and the selected location (an id or "#home"); the
 * geo location, that [geoLocationMonitor] follows and [viewController] downloads the place of.
 * Edits gather in a [LocationManagerDelta] that [commit] sends on [onChange]. [save] writes the
 * state to the database's "location" property, which the load ([LocationManagerLoadTask]) reads
 * back through [settings]; [apply] saves and commits. The weather of the selected place loads when
 * a commit changes the place it stands for, or the place's record.
 */
class LocationManager {
    /** What happened to the list of locations, told with the next commit. */
    enum class LocationEvent {
        /** The default places were added to the list. */
        GLOBAL_ADDED,

        /** The device came to another city and stayed there. */
        CITY_CHANGED,
    }

    @JvmField
    val onChange = Signal<DeltaEvent>()

    /** Tells when a load has filled the state. */
    val onReady = EventDispatcher()

    val settings = Settings()

    val geoLocationMonitor = GeoLocationMonitor(this)

    /**
     * The device's fix and its place. Settings reads and writes it under "geo".
     */
    private val geoLocationInfo = GeoLocationInfo()
    private val downloader = SimpleLocationInfoDownloader("geo")
    private var loadTask: LocationManagerLoadTask? = null
    /**
     * Replaced on each commit, not cleared; see commit.
     */
    private var delta = LocationManagerDelta()
    private val locationIds = ArrayList<String>()
    private var homeId = DEFAULT_HOME_ID
    private var selectedId = HOME
    /**
     * The resolved id whose weather was last requested. Null makes the next loadWeather ask again.
     */
    private var weatherId: String? = null
    /**
     * Whether this manager asked the monitor to watch, so that requesting and releasing stay
     * paired.
     */
    private var following = false

    /**
     * Asks the user for the location permission and hands on whether it was given; set by the
     * activity on screen (see [app.permission.LocationPermissionActivity]), null when there is none.
     */
    var askPermission: ((answer: (Boolean) -> Unit) -> Unit)? = null

    /** Whether the state was loaded. */
    fun isLocationAware(): Boolean = settings.isLoaded()

    /** The state of the device's position: its fix and the place it is in. */
    fun locationState(): GeoLocationInfo = geoLocationInfo

    fun getGeoLocationInfo(): GeoLocationInfo = geoLocationInfo

    fun viewController(): ViewController = downloader

    fun getLocationIds(): List<String> = locationIds

    /** The selected location: an id or "#home". */
    fun getLocationId(): String = selectedId

    /** The place [id] stands for: "#home" the home's, "#auto" the geo location's (null before it is known). */
    fun resolveLocationId(id: String?): String? = when (id) {
        null -> null
        // "#home" resolves through homeId, which may itself be "#auto". With home set to "#auto"
        // and the geo place known, "#home" gives the geo place's id.
        HOME -> resolveLocationId(homeId)
        // Null until the geo location's place is known, and loadWeather does nothing for a null
        // id.
        AUTO -> geoLocationInfo.locationId
        else -> IdConverter.normalize(id)
    }

    /** Selects [id]; with [commit], commits the change at once. */
    fun setLocation(id: String, commit: Boolean) {
        // Re-selecting the current id marks nothing, so a commit that follows has nothing new from
        // this call.
        if (id != selectedId) {
            selectedId = id
            delta.isSelectedChange = true
        }
        if (commit) commit()
    }

    /** Adds the ids not in the list yet, at its end; with [commit], commits at once. */
    fun addLocationIds(ids: List<String>, commit: Boolean) {
        // Duplicates are skipped, and new ids keep their order at the end of the list.
        for (id in ids) if (id !in locationIds) locationIds.add(id)
        if (commit) commit()
    }

    fun addEvent(event: LocationEvent) {
        // Events wait in the delta until the next non-empty commit sends them.
        delta.events.add(event)
    }

    /** Sends the changes since the last commit, if any. */
    fun commit() {
        if (delta.isEmpty()) return
        val delta = delta
        // The delta is swapped before the dispatch, so changes that listeners make while handling
        // the event are gathered for the next commit and not into the delta being sent.
        this.delta = LocationManagerDelta()
        onChange.dispatch(DeltaEvent(AdEventListener.eventType(), delta))
        // A changed record, such as a newly picked station, must reload the weather even when the
        // resolved id stays the same.
        if (delta.isInfoChange) weatherId = null
        loadWeather()
    }

    /** Loads the weather of the place the selection stands for, when it is another than the one loaded. */
    private fun loadWeather() {
        val id = resolveLocationId(selectedId)
        // Nothing loads before the state is loaded, for an id not known yet (such as "#auto" with
        // no geo place), or for the id already loaded.
        if (!settings.isLoaded() || id == null || id == weatherId) return
        weatherId = id
        ModelHolder.model.weather.load(id)
    }

    /**
     * Follows the device once the location permission is had: asked for ([askPermission]) when
     * not given yet. Refused, nothing is followed and the app stays on its place. [onAnswer] gets
     * whether the device is followed.
     */
    fun followDevice(onAnswer: (Boolean) -> Unit = {}) {
        // One callback serves both the immediate answer and the answer that comes back from
        // asking.
        val follow = { granted: Boolean ->
            if (!granted) p("LocationManager", "no location permission, the device is not followed")
            if (granted && !following) {
                following = true
                geoLocationMonitor.requestMonitoring()
            }
            onAnswer(granted)
        }
        // The permission is already held, so the answer comes at once without asking.
        if (LocationPermissions.INSTANCE.hasLocationAccess()) return follow(true)
        // With no activity to ask, the request counts as refused.
        askPermission?.invoke(follow) ?: follow(false)
    }

    /**
     * Switches following the device on, the device's place ("#auto") then the home, once the
     * permission is had ([followDevice]), or off, which releases the monitoring; saved. [onDone]
     * gets whether it is on.
     */
    fun setGeoLocationEnabled(value: Boolean, onDone: (Boolean) -> Unit = {}) {
        if (value) return followDevice { granted ->
            if (granted) {
                // Turning following on makes home follow the device. The home change is flagged
                // only when home was somewhere else.
                settings.geoLocationEnabled = true
                if (homeId != AUTO) {
                    homeId = AUTO
                    delta.isHomeChange = true
                }
                apply()
            }
            // On refusal nothing is changed or saved, and onDone gets false.
            onDone(granted)
        }
        // Turning following off keeps homeId as it is. Only the flag and the monitoring change,
        // and then the state is saved and committed.
        settings.geoLocationEnabled = false
        if (following) {
            following = false
            geoLocationMonitor.releaseMonitoring()
        }
        apply()
        onDone(false)
    }

    /**
     * The user picked [station] (of [provider]) for the current weather of place [id]: its record
     * keeps it and is saved, and the weather loads anew.
     */
    fun selectStation(id: String, station: StationInfo, provider: String) {
        // Throws when the place is not cached.
        val info = LocationCache.find(id)
        info.requireCity().setStation(station)
        info.requireCity().setProviderId("current", provider)
        info.apply()
        // The cache is saved here as well, because the record lives there and not in the manager's
        // own state.
        LocationCache.save()
        // The info flag clears weatherId at commit, so apply reloads the weather for the same
        // place.
        delta.isInfoChange = true
        apply()
    }

    /** The place of the device's position was downloaded: it becomes the geo location. */
    fun putLocationInfo(latitude: Float, longitude: Float, accuracy: Float, time: Long, info: LocationInfo) {
        if (debug) p("LocationManager.putLocationInfo(), ${info.id} at $latitude,$longitude, time=$time")
        // The place goes into the cache before the monitor hears of it.
        LocationCache.add(info)
        geoLocationMonitor.onLocationInfoKnown(latitude.toDouble(), longitude.toDouble(), Double.NaN, accuracy, info)
        delta.isGeoChange = true
        // Commits before saving, so listeners and the weather load run first; the cache and the
        // manager's state are written afterwards.
        commit()
        LocationCache.save()
        save()
    }

    fun onCityChanged(cityId: String) {
        p("LocationManager.onCityChanged(), $cityId")
        // The event is sent with the next commit, not now.
        addEvent(LocationEvent.CITY_CHANGED)
    }

    /** The location provider was switched on or off. */
    fun onLocationServiceUpdate() {
        delta.isGeoChange = true
        commit()
    }

    /** The monitor follows another location service. */
    fun onLocationServiceChanged() {
        // Unlike onLocationServiceUpdate, this only marks the change, which goes out with the next
        // commit.
        delta.isGeoChange = true
    }

    fun setLoadTask(task: LocationManagerLoadTask?) {
        // While a task is set, save does nothing.
        loadTask = task
    }

    /** Before a load fills the state: it starts from the defaults, and the monitor follows the running app's location service. */
    fun beforeLoad() {
        // Until the load sets this flag again, save and loadWeather stay idle.
        settings.setLoaded(false)
        weatherId = null
        // An empty object resets the state to defaults: geo following off, home DEFAULT_HOME_ID,
        // selection "#home", and an empty list. With no "geo" key the geo location is left as it
        // was, and the monitor's visited list is read from null.
        settings.readJson(JsonObject(emptyMap()))
        geoLocationMonitor.setLocationService(LocationService(App.getInstance()))
    }

    /**
     * After a load: the geo location's place comes back from the cache, and the whole state counts
     * as changed (the weather of the selected location is asked for); [onReady] is told.
     */
    fun afterLoad() {
        geoLocationMonitor.restoreLastLocation()
        // These three flags make the delta non-empty, so the commit always dispatches and calls
        // loadWeather.
        delta.isSelectedChange = true
        delta.isHomeChange = true
        delta.isGeoChange = true
        commit()
        onReady.dispatch()
    }

    /** Writes the state to the database, once it was loaded and while no load runs. */
    fun save() {
        // While a load runs, the state in memory may be defaults or only partly read, and writing
        // it would replace the stored state.
        if (!settings.isLoaded() || loadTask != null) return
        val json = LinkedHashMap<String, JsonElement>()
        settings.writeJson(json)
        DatabaseHolder.getDatabase().propertiesQueries.insertOrReplace("location", JsonObject(json).toString())
    }

    /** The saved state: whether the geo location is followed, the list, home and selection, the geo location and the places it visited. */
    inner class Settings {
        /**
         * Internal so that setGeoLocationEnabled can set it.
         */
        internal var geoLocationEnabled = false
        private var loaded = false

        fun isGeoLocationEnabled(): Boolean = geoLocationEnabled

        fun isLoaded(): Boolean = loaded

        fun setLoaded(value: Boolean) {
            loaded = value
        }

        fun readJson(json: JsonObject) {
            geoLocationEnabled = JsonUtils.getBoolean(json, "geoLocationEnabled", false)
            homeId = JsonUtils.getString(json, "homeId") ?: DEFAULT_HOME_ID
            // Missing keys fall back to the same defaults a fresh manager starts with.
            selectedId = JsonUtils.getString(json, "selectedId") ?: HOME
            locationIds.clear()
            // Every id must be a JSON primitive, and anything else fails the cast.
            JsonUtils.getArray(json, "ids")?.forEach { locationIds.add((it as JsonPrimitive).content) }
            // Without a "geo" object the geo location is not touched.
            JsonUtils.getObject(json, "geo")?.let { geoLocationInfo.readFrom(it, null) }
            geoLocationMonitor.readVisitedLocations(JsonUtils.getArray(json, "visited"))
        }

        fun writeJson(json: MutableMap<String, JsonElement>) {
            JsonUtils.putBoolean(json, "geoLocationEnabled", geoLocationEnabled)
            JsonUtils.putString(json, "homeId", homeId)
            JsonUtils.putString(json, "selectedId", selectedId)
            JsonUtils.putArray(json, "ids", JsonArray(locationIds.map { JsonPrimitive(it) }))
            val geo = LinkedHashMap<String?, Any?>()
            geoLocationInfo.writeTo(geo)
            @Suppress("UNCHECKED_CAST")
            JsonUtils.putObject(json, "geo", JsonObject(geo as Map<String, JsonElement>))
            val visited = ArrayList<JsonObject>()
            geoLocationMonitor.writeVisitedLocations(visited)
            JsonUtils.putArray(json, "visited", JsonArray(visited))
        }
    }

    companion object {
        const val HOME = "#home"
        const val AUTO = "#auto"

        /** The home until the user picks one: Oxford, which the load always adds. */
        const val DEFAULT_HOME_ID = "gn:2640729"

        @JvmField
        var debug = false

        /**
         * Locale.US keeps the decimal separator a dot on every device, and five decimals are
         * always written, so 51.5 becomes "51.50000".
         */
        fun formatLatitude(value: Double): String = formatCoordinate(value)

        fun formatLongitude(value: Double): String = formatCoordinate(value)

        /** [value] with two decimals at most. */
        @JvmStatic
        fun formatNumber(value: Double): String = String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')

        /** Five decimals: about a meter. */
        private fun formatCoordinate(value: Double): String = String.format(Locale.US, "%.5f", value)
    }

    /** Selects [id] as [setLocation] does. */
    fun selectLocation(id: String, commit: Boolean) = setLocation(id, commit)

    /** Saves the state and sends the changes since the last commit. */
    fun apply() {
        // save runs first, so the stored state already holds the change when listeners hear of it.
        save()
        commit()
    }

    fun isGeoLocationEnabled(): Boolean = settings.isGeoLocationEnabled()

    /** Whether [id] stands for the device's own place: "#auto", or "#home" while home follows the device. */
    fun isGeoLocation(id: String?): Boolean = id == AUTO || id == HOME && isGeoLocationEnabled()

    fun resolveId(id: String?): String? = resolveLocationId(id)
}
