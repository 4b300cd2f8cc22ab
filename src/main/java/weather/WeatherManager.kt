package weather

import json.JsonUtils
import rs.core.p
import rs.core.task.Task

/**
 * The weather of the location the app opens with: [load] asks the server for its current weather,
 * which [model] holds once it came; [getLoadTask] is the last load (a task never started before
 * the first).
 */
class WeatherManager {
    val model = WeatherModel()

    private var loadTask = Task()

    fun getLoadTask(): Task = loadTask

    fun load(locationId: String) {
        loadTask.cancel()
        val loader = WeatherLoader(WeatherRequest(locationId, "current", null))
        loader.setOnFinishCallbackFun {
            val weather = JsonUtils.getObject(loader.getResponse(), "weather")
            if (weather != null) model.readJson(weather) else p("WeatherManager", "no weather for $locationId: ${loader.error}")
        }
        loadTask = loader
        loader.start()
    }
}
