/*
 * Loads the current weather for one location at a time. Each load cancels the previous task and
 * builds a request from the cached place record. On finish it copies the response's weather object
 * into the shared model, or logs the loader's error.
 */
package weather

import app.geolocation.LocationCache
import json.JsonUtils
import rs.core.p
import rs.core.task.Task

/**
 * The weather of the selected location: [load] asks the server for its current weather,
 * which [model] holds once it came; [getLoadTask] is the last load (a task never started before
 * the first).
 */
class WeatherManager {
    val model = WeatherModel()

    private var loadTask = Task()

    fun getLoadTask(): Task = loadTask

    fun load(locationId: String) {
        loadTask.cancel()
        // From the provider and station of the place's record (a station picked in the station list).
        val place = LocationCache.get(locationId)
        // A place missing from the cache leaves both the provider and the station null.
        val request = WeatherRequest(locationId, "current", place?.getString("current"))
        request.setStation(place?.getStationInfo()?.id)
        val loader = WeatherLoader(request)
        loader.setOnFinishCallbackFun {
            val weather = JsonUtils.getObject(loader.getResponse(), "weather")
            // Without a weather object the model keeps its earlier values.
            if (weather != null) model.readJson(weather) else p("WeatherManager", "no weather for $locationId: ${loader.error}")
        }
        loadTask = loader
        loader.start()
    }
}
