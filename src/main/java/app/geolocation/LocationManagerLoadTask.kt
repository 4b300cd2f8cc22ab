/*
 * Loads saved locations and location settings from the database on a worker thread, then rebuilds
 * LocationCache on the main thread. doInit marks the cache as loading, registers this task with
 * the LocationManager and queues a DbLoadTask. When that finishes, onDbLoadFinish links each
 * location to its city, reads settings and adds the built-in entries. It also makes the list wait
 * for a running weather load. doAfterFinish clears the manager's reference to this task.
 */
package app.geolocation

import app.database.DatabaseHolder
import json.JsonElements
import json.JsonUtils
import logging.Logger
import model.ModelHolder
import nav.Diagnostics
import rs.core.RsError
import rs.core.log
import rs.core.severe
import rs.core.task.TaskEvent
import rs.core.task.TaskList
import rs.core.task.ThreadTask
import rs.core.task.WaitTask
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class LocationManagerLoadTask(private val locationManager: LocationManager) : TaskList() {


    /**
     * Set in onDbLoadFinish only when no saved location survived resolving; it decides whether the
     * embedded default list is added.
     */
    private var defaultsNeeded = false

    /**
     * Fires GLOBAL_ADDED, parses the embedded JSON, caches one LocationInfo per array element and
     * registers their ids in array order.
     */
    private fun addDefaultLocations(){

        log("addDefaultLocations()")

        locationManager.addEvent(LocationManager.LocationEvent.GLOBAL_ADDED)

        val ids = ArrayList<String>()

        // The `as JsonArray` cast throws if the "location" element is missing or is not an array,
        // so the embedded text must keep that shape.
        val arr = JsonUtils.findElement(JsonElements.toJsonObject(JsonUtils.parseJson("""{
		"location" :[
		{
         "landscape": "com.yowindow.town",
		  "demo": "true",
         "server": {
             "id": "gn:3067696",
             "name": "Prague",
             "path": "3077311/3067695/3067696",
             "latitude": "50.09",
             "longitude": "14.42",
             "e_time_zone": "2:00",
             "season_map": "02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter",
             "icao_id": "LKKB",
             "e_digest": "83f6a0282de2f43a30f4ee021e6f99ba_2:00"
            }
        },
        {
		     "demo": "true",
            "server": {
"icao_distance": "1.82548",
"id": "5128581",
"latitude": "40.71",
"longitude": "-74.01",
"season_map": "02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter",
"p": "8175133",
"e_digest": "ca0242db9123aef4dc2bb5e3f405fb13_-5:00",
"elevation": "57",
"e_time_zone": "-5:00",
"path": "6252001/5128638/5128581",
"landscapes": {
"l": [
{
"id": "640",
"name": "Empire State Building",
"v": "9",
"geoname_id": "5128581"
},
{
"id": "150",
"name": "Liberty Statue",
"geoname_id": "5128581"
},
{
"id": "203",
"name": "Lower Manhattan",
"geoname_id": "5128581"
},
{
"geoname_id": "5128581",
"name": "New York skyline",
"id": "204"
},
{
"id": "210",
"name": "Brooklyn Bridge",
"geoname_id": "5128581"
},
{
"id": "147",
"name": "Chrysler Building",
"geoname_id": "5128581"
}
]
},
"country_name": "United States",
"icao_name": "MANHATTAN/DWNTWN",
"name": "New York",
"icao_id": "KJRB"
}
		  },
         {
             "landscape": "com.yowindow.valley",
		      "demo": "true",
             "server": {
                 "id": "gn:2775220",
                 "name": "Innsbruck",
                 "path": "2782113/2763586/2775220",
                 "latitude": "47.26",
                 "longitude": "11.39",
                 "e_time_zone": "2:00",
                 "season_map": "03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter",
                 "icao_id": "LOWI",
                 "e_digest": "6c404058d1c87b2fcb325bec9fc4251a_2:00",
                 "currentProviderId": "metar",
                 "forecastProviderId": "yrno"
             }
         },


        {
            "landscape": "com.yowindow.oriental",
		     "demo": "true",
		    "server": {
                "id": "gn:1850147",
                "name": "Tokyo",
                "path": "1861060/1850144/1850147",
                "latitude": "35.61",
                "longitude": "139.58",
                "e_time_zone": "9:00",
                "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                "icao": "RJTT",
                "e_digest": "676089cc3f26ba1f7b105a10c12e4ad2_9:00"
            }
        },
        {
            "landscape": "com.yowindow.seaside",
		     "demo": "true",
		    "server": {
                "id": "gn:5368361",
                "name": "Los Angeles",
                "path": "6252001/5332921/5368361",
                "latitude": "34.05",
                "longitude": "-118.24",
                "e_time_zone": "-8:00",
                "season_map": "02.20:spring/03.20:summer/12.05:autumn/12.20:naked",
                "icao": "KCQT",
                "e_digest": "b1daac9c30d379a57eb0ef40a30aac65_-8:00"
            }
        },
        {
  "demo": "true",
  "server": {
    "id": "2643743",
    "name": "London",
    "path": "2635167/6269131/2643743",
    "latitude": "51.51",
    "longitude": "-0.13",
    "p": "7556900",
    "elevation": "25",
    "country_name": "United Kingdom",
    "e_digest": "9663e929e368fb4f64e43460267de3b1_01:00",
    "e_time_zone": "01:00",
    "season_map": "01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked",
    "feature_code": "PPLC",
    "icao_id": "EGRB",
    "landscapes": {
        "l": [
        {
            "id": "1717",
                "v": "2",
            "name": "Shard and Bridge Tower",
            "geoname_id": "2643743"
        },
        {
            "id": "558",
                "geoname_id": "2643743",
            "v": "3",
            "name": "Parliament"
        },
        {
            "name": "Saint Paul Cathedral",
                "v": "3",
            "geoname_id": "2643743",
            "id": "504"
        },
        {
            "geoname_id": "2643743",
                "v": "2",
            "name": "Ayuntamiento",
            "id": "1852"
        },
        {
            "id": "506",
                "geoname_id": "2643743",
            "name": "Tower Bridge",
            "v": "3"
        },
        {
            "id": "505",
                "geoname_id": "2643743",
            "v": "2",
            "name": "Tower"
        },
        {
            "v": "2",
                "name": "London skyline",
            "geoname_id": "2643743",
            "id": "502"
        },
        {
            "geoname_id": "2643743",
                "name": "Buckingham Palace",
            "v": "2",
            "id": "501"
        },
        {
            "id": "1851",
                "name": "North Bank",
            "v": "2",
            "geoname_id": "2643743"
        },
        {
            "name": "The Shard 2",
                "geoname_id": "2643743",
            "id": "2223"
        }
]
    }
    }
    }
]
       }"""))
        ,"location") as JsonArray


        for(el in arr) {
            // Each entry is built with a null argument and filled from its JSON element; its id is
            // collected so the manager gets every entry in one call after the loop.
            val info = LocationInfo(null)
            info.readJson(el)
            ids.add(info.id)
            LocationCache.add(info)
        }

        locationManager.addLocationIds(ids,false)
    }

    /**
     * Must run on the main thread (checkThread). It caches every location whose city can be found,
     * linking it to that city first. An entry whose city is neither cached nor in the map is
     * logged and left out.
     */
    private fun resolveLocations(locationMap: HashMap<String, LocationInfo>) {

        Diagnostics.getMainThreadController().checkThread()

        // work on copies of the loaded locations
        val copies = LinkedHashMap<String, LocationInfo>()
        // The HashMap has no set order, so the order in which cities get cached follows that map's
        // iteration order.
        for(entry in locationMap){
            copies[entry.key] = entry.value.copy()
        }

        for ((id, locationInfo) in copies) {

            // Rows were parsed on the worker thread, so each copy is handed to the main thread
            // controller before use.
            locationInfo.setThreadController(Diagnostics.getMainThreadController())

            val cityInfo = locationInfo.requireCity()

            if(cityInfo.hasCity()) {

                // The lookup in copies uses the normalized id, so it only finds entries whose
                // database key is already in that form.
                val cityId = IdConverter.normalize(cityInfo.getCity());

                var city = LocationCache.getById(cityId)
                if(city!=null){
                    city!!.setThreadController(Diagnostics.getMainThreadController())
                }

                // A city found in the cache is reused. Otherwise it is taken from the copies and
                // cached now. Example: if A's city C is reached first, C is cached here, and when
                // C's own turn comes, getById(C) is non-null, so it is not added twice.
                if(city == null) {
                    city = copies[cityId]

                    if(city == null) {
                        Logger.putValue("id",id)
                        Logger.putValue("cityId",cityId)
                        Logger.logException(IllegalStateException("cityInfo missing"))
                        // Skips only this entry; entries later in the map are still resolved and
                        // cached.
                        continue
                    }

                    LocationCache.add(city)
                }

                locationInfo.setCity(city)
            }



            // Leaves an object that is already cached in place, such as one added above as another
            // entry's city.
            if(LocationCache.getById(id) == null) {
                LocationCache.add(locationInfo)
            }

        }
    }



    /**
     * Adds the embedded entry only when its id is not cached yet, so calling it again does
     * nothing. Broken embedded data throws instead of being skipped.
     */
    private fun addOxfordLocation() {

        var oxfordLocation = LocationCache.getById("gn:2640729");

        if(oxfordLocation != null){
            //we have oxford. lets end
            return
        }

        val oxfordJson = JsonElements.toJsonObject(JsonUtils.parseJson("""        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }"""))

        oxfordLocation = LocationInfo(null);
        if(!(oxfordLocation.readJson(oxfordJson))) {
            throw RuntimeException("oxford data are broken")
        }

        LocationCache.add(oxfordLocation)
    }

    /**
     * Drops the reference set in doInit, so the manager no longer points at a finished task.
     */
    override fun doAfterFinish() {
        super.doAfterFinish()
        locationManager.setLoadTask(null)
    }

    /**
     * Runs doRun on the worker thread controller. It fills json from the "location" properties row
     * and locationMap from every location row, keyed by row id.
     */
    class DbLoadTask : ThreadTask(Diagnostics.getWorkerThreadController()) {

        var json: JsonObject? = null
            private set
        val locationMap: HashMap<String, LocationInfo> = HashMap()

        /**
         * Clears the loaded data so the finished task does not keep it.
         */
        override fun doAfterFinish() {
            super.doAfterFinish()

            json = null
            locationMap.clear()
        }

        override fun doRun() {

            val connection = DatabaseHolder.getDatabase()

            try {
                connection.transaction {

                    // On a transaction error this task ends with an error result.
                    onError {
                        Logger.logException(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))

                        this@DbLoadTask.errorFinish(RsError("error", "Error"))
                    }

                    onAlways {
                        //nothing to do
                    }

                    try {
                        // A missing properties row leaves json null, and onDbLoadFinish then skips
                        // reading settings.
                        val json = connection.propertiesQueries.selectByKey("location").executeAsOneOrNull()?.value

                        if(json != null) {
                            this@DbLoadTask.json = JsonUtils.parseObject(json);
                        }

                        val list = connection.locationQueries.selectAll().executeAsList()

                        for(row in list) {
                            // Rows that LocationInfo.parse cannot read return null and are skipped
                            // without logging.
                            val item = LocationInfo.parse(row.value)

                            if(item != null) {
                                locationMap[row.id] = item
                            }
                        }

                    } catch (ex: Exception) {
                        // Rethrown so the transaction sees the failure. The outer catch logs it
                        // again, and doRun then returns normally.
                        severe(ex.stackTraceToString())
                        throw ex
                    }
                }

            } catch (ex: Exception) {
                Logger.logException(ex);
            }
        }
    }

    override fun doFinish(e: TaskEvent) {
        log("LocationManagerLoadTask.doFinish()")
    }

    /**
     * Runs when DbLoadTask finishes and rebuilds the cache from its results. The steps depend on
     * their order: beforeLoad comes first, the cache is cleared before resolving, and afterLoad
     * runs last.
     */
    private fun onDbLoadFinish(event: TaskEvent) {

        val task: DbLoadTask = event.task as DbLoadTask

        locationManager.beforeLoad()

        //populate LocationCache
        LocationCache.clear()

        resolveLocations(task.locationMap)

        if(task.json != null) {
            locationManager.settings.readJson(task.json!!)
        }

        // Must be computed before addOxfordLocation. That call always leaves an entry in the
        // cache, so checking afterwards would never add the defaults.
        defaultsNeeded = LocationCache.getAll().isEmpty();

        // Loading ends before the built-in entries are added, so they go in as ordinary additions.
        LocationCache.setLoading(false)


        addOxfordLocation()

        if(defaultsNeeded) {
            addDefaultLocations()
        }

        // Device following starts only after saved and default locations exist.
        if(locationManager.settings.isGeoLocationEnabled()) {
            locationManager.followDevice()
        }

        locationManager.settings.setLoaded(true)

        locationManager.afterLoad()

        // If the weather load is still running, a WaitTask is added, so this list does not finish
        // before that load does.
        val weatherTask = ModelHolder.model.weather.getLoadTask()
        if(weatherTask.isRunning()) {
            add(WaitTask(weatherTask))
        }






    }

    /**
     * Marks the cache as loading before anything is read. This task is registered with the manager
     * until doAfterFinish clears it.
     */
    override fun doInit() {

        log("LocationManagerLoadTask.doInit()")

        LocationCache.setLoading(true)

        locationManager.setLoadTask(this)

        val task = DbLoadTask()
        // The callback lets onDbLoadFinish read the worker's results and continue on this list.
        task.setOnFinishCallbackFun {
            onDbLoadFinish(it)
        }

        add(task)
    }
}
