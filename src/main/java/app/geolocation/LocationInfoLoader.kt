/*
 * Starts a location-info load each time a watched value changes, and keeps every running task in a
 * list until that task reports finishing.
 */
package app.geolocation

import java.util.ArrayList

class LocationInfoLoader : ValueListener() {

    private val tasks = ArrayList<LocationInfoLoadTask>()

    /** Told of each load that finished, the place's record then in [LocationCache] when it succeeded. */
    var onFinish: ((LocationInfoLoadTask) -> Unit)? = null

    /**
     * Loads bypass the cache and run silently; a clientItem of "home" is sent as "home_w".
     */
    override fun onValueChanged(locationId: String, clientItem: String) {
        val argument = LocationInfoLoadTaskParams(locationId)
        argument.useCache = false
        argument.clientItem = "${clientItem}_w"

        val task = LocationInfoLoadTask(argument)
        task.setName("SimpleLocationInfoDownloader")
        task.setSilent(true)

        // The task leaves the list before onFinish runs.
        task.setOnFinishCallbackFun {
            tasks.remove(task)
            onFinish?.invoke(task)
        }

        tasks.add(task)
        task.start()
    }

}
