/*
 * Builds the list of weather stations near one saved city and fetches current weather for each
 * station on demand. loadStations resets all state. With no coordinates in the screen arguments it
 * shows only the saved city's current station; otherwise it starts an ApiRequest, and
 * StationsLoadListener parses the finished response into stations. The UI then calls
 * requestWeatherFor for each item, which starts a WeatherLoader keyed by station id, and
 * handleWeatherResult passes the response to applyWeather, which attaches a GlThreadController to
 * the item. Callers learn of progress only through onLoadFinished, itemChangedCallback, loadState
 * and stations.
 */
package app.stationlist

import json.JsonElements
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import loading.LoadState
import app.geolocation.LocationCache
import app.geolocation.LocationInfo
import app.geolocation.StationInfo
import logging.Logger
import net.ApiRequest
import json.JsonUtils
import rs.core.d
import rs.core.p
import screen.ScreenArguments
import time.DateUtil
import time.DurationFormatter
import weather.WeatherDefaults
import weather.WeatherLoader
import weather.WeatherModel
import weather.WeatherParser
import weather.WeatherRequest
import weather.WeatherStore

class StationListController(arguments: ScreenArguments) {

    /**
     * Handles the end of the station request. On error the list falls back to the saved current
     * station with state ERROR. On success the current station comes first, followed by each
     * distinct station from the "station" element. A cancelled request leaves the list cleared and
     * loadState unchanged.
     */
    private inner class StationsLoadListener : rs.core.event.SignalListener<rs.core.task.TaskEvent> {
        override fun onEvent(event: rs.core.task.TaskEvent) {
            p("StationListController", "onStationsLoadFinish")
            val loader = currentTask ?: throw IllegalStateException("Required value was null.")
            val error = loader.getError()
            // When loadPending is set, the response is ignored and the demo path runs instead.
            if (loadPending) {
                fillDemoStations()
                return
            }

            stations.clear()
            if (error != null) {
                val errorMessage = error.details
                p("StationListController", ("onLoadFinish(), error..." + errorMessage).trimIndent())
                event.consume()
                addCurrentStationItem()
                loadState = LoadState.ERROR
                onLoadFinished?.invoke()
            } else {
                // The listener is detached and the task reference dropped before parsing, so a
                // later loadStations finds no running request to cancel.
                currentTask?.let {
                    it.onFinishSignal.removeListener(this)
                    currentTask = null
                }
                if (loader.isCancelled()) {
                    return
                }

                val response: kotlinx.serialization.json.JsonElement =
                    loader.getResponse() ?: throw IllegalStateException("Required value was null.")
                val jo = JsonElements.asObject(response)
                val ids: MutableSet<String?> = HashSet<String?>()

                // The "station" value may be an array, a single object (wrapped in a one-element
                // array) or absent, which is handled as an error below.
                val stationArray: JsonArray? = when (val element = JsonUtils.getElement(jo, "station")) {
                    is JsonArray -> element
                    null -> null
                    else -> JsonArray(listOf(JsonElements.asObject(element)))
                }

                if (stationArray != null) {
                    val tmp = ArrayList<StationItem>()
                    // The current station is added first so that a response station with the same
                    // id can be merged into it instead of appearing twice.
                    addCurrentStationItem(tmp)
                    val selectedItem: StationItem? = tmp.firstOrNull { it.id == selectedStationId }
                    var selectedStation: StationInfo? = selectedItem?.getStationInfo()
                    val n = stationArray.size
                    for (i in 0 until n) {
                        val element = stationArray.get(i)
                        val jo = element as JsonObject
                        // A station without "id" gets the empty string, so the duplicate check
                        // keeps only the first station that has no id.
                        var id: String = JsonUtils.getString(jo, "id")
                            ?: ""
                        // Ids are recorded before the StationInfo check, so a repeated id is
                        // skipped even when its first occurrence failed to parse.
                        if (ids.contains(id)) {
                            continue
                        }
                        ids.add(id)
                        val wrapper: StationItem = StationFactory.createItem(jo)
                        val stationInfo = StationInfo.Factory.fromJson(jo)
                        if (stationInfo == null) {
                            continue
                        }
                        // Example: the selected id is "ABC" and matches the current item; a
                        // response station with id "ABC" only refreshes that item's StationInfo,
                        // and its own wrapper is discarded.
                        if (selectedItem != null && selectedStation != null && selectedStation.id == stationInfo.id) {
                            // replace station for current item, keep distance and weather
                            selectedItem.setStationInfo(stationInfo)
                            continue
                        }
                        wrapper.setStationInfo(stationInfo)
                        tmp.add(wrapper)
                    }
                    stations += tmp

                    p("StationListController", "onStationsLoadFinish: stations " + tmp.size)
                    loadState = LoadState.SUCCESS
                    onLoadFinished?.invoke()
                } else {
                    // An absent "station" element leaves only the current station and reports
                    // ERROR, the same outcome as the error branch.
                    addCurrentStationItem()
                    loadState = LoadState.ERROR
                    onLoadFinished?.invoke()
                    return
                }
            }
        }
    }

    /**
     * Every change is announced through onLoadFinished, including PROGRESS when a request starts,
     * so the callback must read this value rather than assume loading has ended.
     */
    var loadState: LoadState = LoadState.DEFAULT

    var onLoadFinished: (() -> Unit)? = null
    var itemChangedCallback: ((StationItem) -> Unit)? = null

    /**
     * True if disabling loadWeather(not loaded) weather for visible items
     */
    private var loadingDisabled: Boolean = false
    private var currentTask: ApiRequest? = null
    private val stationsLoadListener: StationsLoadListener = StationsLoadListener()
    private var loadPending: Boolean = false
    val stations = ArrayList<StationItem>()
    /**
     * One model is reused for every weather response: applyWeather reads each JSON into it and
     * copies the parsed result into a new holder.
     */
    private val weatherCache: WeatherModel = WeatherModel()
    private val weatherStore = WeatherStore()
    /**
     * Loaders in flight, keyed by station id, or by the empty string for an item without an id;
     * clearing this map makes handleWeatherResult drop late results.
     */
    private val weatherLoaders = HashMap<String?, WeatherLoader>()
    private val arguments: ScreenArguments = arguments
    /**
     * Holders already applied, keyed by item id. A failed fetch also stores a holder, so
     * requestWeatherFor does not retry that station until loadStations clears the map.
     */
    private var weatherByStation = kotlin.collections.LinkedHashMap<String?, GlThreadController>()
    /**
     * A new id deselects every selected item and selects the item with that id, reporting each
     * changed item through itemChangedCallback. selectionChanged is not reset in this class, so
     * after the first change every later assignment repeats this pass, even for the same id.
     */
    var selectedStationId: String = ""
        set(value) {
            if(value != field) {
                selectionChanged = true
            }
            if(selectionChanged) {
                val prev = stations.filter { it.isSelected() }
                prev.forEach {
                    it.setSelected(false)
                    itemChangedCallback?.invoke(it)
                }
                val current = stations.find { it.id == value }
                if(current != null) {
                    current.setSelected(true)
                    itemChangedCallback?.invoke(current)
                }
            }
            field = value
        }
    private var selectionChanged = false

    init {
        // The list is still empty here, so this assignment only records the saved city's station
        // id.
        selectedStationId =  (getSavedCity().getStationInfo()?.id ?: "")
        p("StationListController", "init: selectedStationId=$selectedStationId")
    }

    companion object

    /**
     * loadStations has already checked that both coordinates are not NaN. The cache is bypassed so
     * the list follows the current location.
     */
    private fun loadStationsByLocation() {
        val url = StationFactory.buildUrl(getExtraLatitude(), getExtraLongitude())
        val task = ApiRequest(url)
        task.setIgnoreCache(true)
        task.onFinishSignal.addListener(stationsLoadListener)
        loadState = LoadState.PROGRESS
        onLoadFinished?.invoke()
        task.start()
        currentTask = task
    }

    /**
     * Set weather for specific station
     */
    private fun applyWeather(cityId: String?, stationId: String?, weatherJson: JsonObject?) {
        val items: MutableList<StationItem> = stations
        // The first item is the fallback target when no city name is given or no item matches the
        // station id; handleWeatherResult returns early on an empty list, so index 0 exists.
        var targetItem: StationItem = items[0]
        if (!cityId.isNullOrEmpty()) {
            val byStation: StationItem? = items.find { it.getStationInfo()?.id == stationId }
            if (byStation != null) {
                targetItem = byStation
            }
        }
        // The holder starts with no weather and the default status, which is what a failed fetch
        // leaves on the item.
        val weatherHolder = GlThreadController()
        weatherHolder.weather = null
        weatherHolder.status = WeatherDefaults.defaultStatus()
        if (weatherJson != null) {
            this.weatherCache.readJson(weatherJson)
            val weather: WeatherModel = this.weatherCache
            weatherHolder.weather = WeatherParser.parse(weather, false)
            weatherHolder.status = weatherStore.resolveStatus(weatherCache, isExtraNight())
            val updated = weather.meta.updateTime
            if (updated == 0L) {
                Logger.reportError(IllegalStateException("StationsListActivity, updateTime is null"))
            } else {
                // Both times are in milliseconds. The age is formatted in seconds and counts as
                // outdated past one hour. Example: an update 90 minutes ago gives 5,400,000 ms,
                // formatted from 5400 seconds and marked outdated.
                val age = DateUtil.now() - updated
                targetItem.setAge(DurationFormatter.format(age / 1000L))
                targetItem.setOutdated(age > 1 * 60L * 60 * 1000)
            }
        }
        targetItem.setWeather(weatherHolder)
        weatherByStation.put(targetItem.id, weatherHolder)
        d("StationListController", "onWeatherLoaded: " + targetItem + ", success=" + (weatherJson != null))
    }

    /**
     * Adds to the live list by default; the listener passes its temporary list so the current
     * station lands first. Nothing is added when the saved city has no StationInfo.
     */
    private fun addCurrentStationItem(arrayList: ArrayList<StationItem> = this.stations) {
        val stationInfo: StationInfo = getSavedCity().getStationInfo() ?: return
        // The provider comes from the saved city's "current" value and falls back to "metar".
        val provider: String = getSavedCity().getString("current") ?: "metar"
        val stationName = stationInfo.name
        var summary = stationInfo.idForDisplay
        if (stationName == summary) {
            summary = ""
        }
        val currentListItem = StationItem(stationInfo.id ?: throw IllegalStateException("Required value was null."), stationName ?: "", provider, stationInfo)
        currentListItem.setSummary(summary)
        currentListItem.setSelected(true)
        // Local means the station is not a network station.
        currentListItem.setLocal(stationInfo.isNetworkStation().not())
        currentListItem.setDistance(stationInfo.distance)
        arrayList.add(currentListItem)
    }

    /**
     * Every lookup of the saved city depends on this argument and throws when it is absent.
     */
    private fun getExtraCityResolvedId(): String = arguments.getString("extraCityResolvedId") ?: throw IllegalStateException("Required value was null.")

    /**
     * NaN when absent, which loadStations treats as no location.
     */
    private fun getExtraLatitude(): Double = arguments.getDouble("extraLatitudeId", Double.NaN)

    private fun fillDemoStations() {
        val temporaryList = ArrayList<ListItem>()
        // Creates ten placeholder items, numbered 1 to 10, from an empty StationInfo JSON, then
        // reports SUCCESS.
        for (i in 1 until 11) {
            val id = "id-$i"
            val name = "name-$i"
            val provider = "provider-$i"
            val stationInfo = StationInfo.Factory.fromJson(JsonObject(emptyMap())) ?: throw IllegalStateException("Required value was null.")
            val item = StationItem(id, name, provider, stationInfo)
            item.setSummary("summary-$i")
            temporaryList.add(item)
        }
        loadState = LoadState.SUCCESS
        onLoadFinished?.invoke()
    }

    private fun loadWeather(item: StationItem) {
        d("StationListController", "loadWeather: item=" + item)
        val id = item.id
        val key = id ?: ""
        // While a loader for the same key is running, another request for that key is ignored.
        if (weatherLoaders.containsKey(key)) {
            return
        }
        val provider = item.getProvider()
        val weatherRequest = WeatherRequest(getExtraCityResolvedId(), "current", provider)
        weatherRequest.requestSource = "stationsList"
        weatherRequest.allowStale = true
        // The station is set only for a non-empty id; otherwise the request names just the city.
        if (!id.isNullOrEmpty()) {
            weatherRequest.setStation(id)
        }

        val weatherLoader = WeatherLoader(weatherRequest)
        weatherLoader.onFinishSignal.add(object : rs.core.event.SignalListener<rs.core.task.TaskEvent> {
            override fun onEvent(value: rs.core.task.TaskEvent) {
                handleWeatherResult(weatherLoader, item)
            }
        })
        // The loader is registered before it starts, so the key is present when
        // handleWeatherResult checks it.
        weatherLoaders.put(key, weatherLoader)
        weatherLoader.start()
    }

    private fun handleWeatherResult(loader: WeatherLoader, item: StationItem) {
        val request = loader.getRequest()
        val requestStationId = request.getStationId()
        val requestKey = requestStationId ?: ""
        // A missing key means loadStations cleared the loaders after this request started, so the
        // stale result is dropped.
        if (!weatherLoaders.containsKey(requestKey)) {
            return
        }
        // The result is also dropped when the list is empty, because applyWeather falls back to
        // the first item.
        if (stations.size == 0) {
            return
        }
        weatherLoaders.remove(requestKey)
        // A failure still goes through applyWeather with null JSON, so the item gets the
        // default-status holder and is not requested again.
        if (!loader.isSuccess()) {
            applyWeather(request.getCityName(), request.getStationId(), null)
            itemChangedCallback?.invoke(item)
            return
        }
        val response: kotlinx.serialization.json.JsonElement =
            loader.getResponse() ?: throw IllegalStateException("Required value was null.")
        val weatherJson = JsonUtils.getObject(JsonElements.asObject(response), "weather")
        applyWeather(request.getCityName(), request.getStationId(), weatherJson)
        itemChangedCallback?.invoke(item)
    }

    private fun getSavedCity(): LocationInfo {
        return LocationCache.find(getExtraCityResolvedId())
    }

    private fun getExtraLongitude(): Double {
        return arguments.getDouble("extraLongitudeId", Double.NaN)
    }

    private fun isExtraNight(): Boolean {
        return arguments.getBoolean("extraIsNight", false)
    }

    fun clearCallbacks() {
        onLoadFinished = null
        itemChangedCallback = null
    }

    fun requestWeatherFor(item: StationItem) {
        // Skips items that already have a holder, including failed ones, and items with a running
        // loader.
        if (weatherByStation.containsKey(item.id)) {
            return
        }
        if (weatherLoaders.containsKey(item.id)) {
            return
        }
        // With loading disabled, a load starts only while nothing is loaded or loading.
        if (loadingDisabled) {
            if (!weatherByStation.isEmpty() || !weatherLoaders.isEmpty()) return
        }

        // start async
        loadWeather(item)
    }

    fun loadStations() {
        p("StationListController", "loadStationsAsync")
        // The previous request is detached and cancelled before the list is cleared, so its
        // listener is not called and does not refill the list.
        if(currentTask != null) {
            currentTask?.onFinishSignal?.removeListener(stationsLoadListener)
            currentTask?.cancel()
        }
        // Weather state is cleared along with the list, so results for the old list are neither
        // applied nor able to block new requests.
        stations.clear()
        weatherByStation.clear()
        weatherLoaders.clear()
        val hasLatitudeAndLongitude = !getExtraLatitude().isNaN() && !getExtraLongitude().isNaN()
        if (!hasLatitudeAndLongitude) {
            // without a location, the list holds only the current station
            return p("StationListController", "loadStationsAsync: invalid lat and lan").also {
                addCurrentStationItem()
                loadState = LoadState.SUCCESS
                onLoadFinished?.invoke()
            }
        }
        loadStationsByLocation()
    }
}
