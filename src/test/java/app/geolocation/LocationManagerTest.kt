/*
 * Loads YoModel against a LocalServer with different database contents and checks which places,
 * selection and cities end up in the manager and LocationCache. One test sends a search query to
 * the same server. place builds the JSON a saved location row holds: the id, the name, a path
 * ending in the id, fixed coordinates and, when given, the city id.
 */
package app.geolocation

import app.database.DatabaseHolder
import json.JsonUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.AppContext
import server.LocalServer
import yo.lib.mp.model.YoModel
import server.await

@RunWith(RobolectricTestRunner::class)
class LocationManagerTest {
    private lateinit var server: LocalServer
    private val manager get() = YoModel.locationManager

    @Before
    fun startServer() {
        server = LocalServer.start()
        AppContext.setDomain(server.domain)
    }

    @After
    fun stopServer() = server.stop()

    private fun load() {
        val task = YoModel.load()
        await { task.isFinished }
        assertTrue(YoModel.isLoaded())
    }

    @Test
    fun anEmptyDatabaseGetsOxfordAndTheDefaultPlaces() {
        load()
        // With nothing stored, six default ids load, in this order.
        assertEquals(
            listOf("gn:3067696", "gn:5128581", "gn:2775220", "gn:1850147", "gn:5368361", "gn:2643743"),
            manager.getLocationIds(),
        )
        // The cache holds those six plus gn:2640729, the id the selected location resolves to.
        assertEquals(setOf("gn:2640729") + manager.getLocationIds(), LocationCache.getAll().map { it.id }.toSet())
        assertEquals("gn:2640729", manager.resolveLocationId(manager.getLocationId()))
        // Cache lookups take the bare number without the gn: prefix as well as the full id.
        assertTrue(LocationCache.get("2775220")!!.landscape!!.endsWith(".valley"))
        // the load waits for the weather of the selected place
        assertEquals(12f, YoModel.weather.model.current.temperature.value)
    }

    @Test
    fun savedPlacesAndStateAreLoadedWithTheirCities() {
        val database = DatabaseHolder.getDatabase()
        // Camden's row names London as its city, so London is loaded although only Camden is
        // listed.
        database.locationQueries.insert("gn:2643743", place("2643743", "London", null))
        database.locationQueries.insert("gn:2652546", place("2652546", "Camden", "2643743"))
        database.propertiesQueries.insertOrReplace("location", """{"homeId": "gn:2643743", "selectedId": "gn:2652546", "ids": ["gn:2652546"]}""")
        load()
        // gn:2640729 is loaded even though no row or saved state names it.
        assertEquals(setOf("gn:2643743", "gn:2652546", "gn:2640729"), LocationCache.getAll().map { it.id }.toSet())
        assertEquals(listOf("gn:2652546"), manager.getLocationIds())
        assertEquals("gn:2652546", manager.getLocationId())
        assertEquals("gn:2643743", manager.resolveLocationId("#home"))
        // displayName joins the place's name with its city's name.
        assertEquals("Camden, London", LocationCache.get("gn:2652546")!!.displayName())
    }

    @Test
    fun aPlaceWhoseCityIsMissingLeavesTheOtherPlacesLoaded() {
        val database = DatabaseHolder.getDatabase()
        // Paris names a city with no row, so Paris is dropped while Prague still loads.
        database.locationQueries.insert("gn:2988507", place("2988507", "Paris", "6455259"))
        database.locationQueries.insert("gn:3067696", place("3067696", "Prague", null))
        database.propertiesQueries.insertOrReplace("location", """{"selectedId": "gn:3067696", "ids": ["gn:3067696"]}""")
        load()
        assertEquals(setOf("gn:3067696", "gn:2640729"), LocationCache.getAll().map { it.id }.toSet())
        assertEquals(listOf("gn:3067696"), manager.getLocationIds())
    }

    @Test
    fun whatIsSavedIsLoadedAgain() {
        load()
        var delta: LocationManagerDelta? = null
        // The change event carries a LocationManagerDelta that tells whether the selection
        // changed.
        manager.onChange.add { delta = it.delta as LocationManagerDelta }
        manager.setLocation("gn:3067696", true)
        assertTrue(delta!!.isSelectedChange)
        LocationCache.find("gn:3067696").landscape = "test.village"
        // Both the cache and the manager are saved before the reload, or the new landscape and
        // selection would not come back.
        LocationCache.save()
        manager.save()
        load()
        assertEquals("gn:3067696", manager.getLocationId())
        assertEquals("test.village", LocationCache.get("3067696")!!.landscape)
        // After the reload, the city of gn:5128581 still carries its 6 landscapes.
        assertEquals(6, LocationCache.get("gn:5128581")!!.requireCity().getLandscapes()!!.size)
    }

    @Test
    fun aSearchFindsThePlacesByName() {
        // The query "lon" must give back London alone from the server's data.
        val answer = JsonUtils.parseObject(SearchQuery.search("lon"))
        assertEquals(listOf("London"), JsonUtils.getArray(answer, "location")!!.map { JsonUtils.getString(it, "name") })
    }

    private fun place(id: String, name: String, city: String?): String {
        // With no city, the field is left out entirely rather than sent as null.
        val cityField = if (city == null) "" else ", \"city\": \"$city\""
        return "{\"server\": {\"id\": \"$id\", \"name\": \"$name\", \"path\": \"2635167/$id\", " +
            "\"latitude\": \"51.5\", \"longitude\": \"-0.1\"$cityField}}"
    }
}
