/*
 * Checks how StationListController lists the weather stations for a place and fetches each
 * station's weather, against a LocalServer the tests start. Setup points AppContext at that server
 * and loads the place's location info without the cache, so every controller built afterwards
 * resolves the same place. Each test builds a controller from ScreenArguments, calls loadStations
 * and waits on loadState before it reads stations or asks for weather.
 */
package app.stationlist

import android.os.Bundle
import app.geolocation.LocationInfoLoadTask
import app.geolocation.LocationInfoLoadTaskParams
import loading.LoadState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import platform.AppContext
import screen.ScreenArguments
import server.LocalServer
import server.await

@RunWith(RobolectricTestRunner::class)
class StationListControllerTest {
    private lateinit var server: LocalServer

    @Before
    fun start() {
        server = LocalServer.start()
        // The domain is set before any load, so the location load and all station and weather
        // requests go to this server.
        AppContext.setDomain(server.domain)
        // Oxford as the server has it, with its station
        val load = LocationInfoLoadTask(LocationInfoLoadTaskParams("2640729").apply { useCache = false })
        load.start()
        // Waits until the task is finished. Success is asserted here, so a failed load stops in
        // setup rather than inside a test.
        await { load.isFinished }
        assertTrue(load.isSuccess)
    }

    @After
    fun stopServer() = server.stop()

    private fun controller(latitude: Double?) = StationListController(ScreenArguments(Bundle().apply {
        putString("extraCityResolvedId", "gn:2640729")
        // Without a latitude neither coordinate is put, and the controller is then built without a
        // position.
        if (latitude != null) {
            putDouble("extraLatitudeId", latitude)
            putDouble("extraLongitudeId", -1.26)
        }
    }))

    @Test
    fun stationsNearThePlaceLoadNearestFirstWithTheCurrentOneSelected() {
        val controller = controller(51.75)
        controller.loadStations()
        // The state is PROGRESS straight after the call, because the stations arrive later from
        // the server.
        assertEquals(LoadState.PROGRESS, controller.loadState)
        await { controller.loadState == LoadState.SUCCESS }
        assertEquals(listOf("EGTK", "IOXFOR12", "EGVN"), controller.stations.map { it.id })
        assertEquals(listOf(true, false, false), controller.stations.map { it.isSelected })
        assertEquals(listOf("Oxford Airport", "Headington"), controller.stations.take(2).map { it.stationInfo.name })
    }

    @Test
    fun aStationsWeatherComesWithItsAge() {
        val controller = controller(51.75)
        controller.loadStations()
        await { controller.loadState == LoadState.SUCCESS }
        val changed = ArrayList<StationItem>()
        // The callback is set only after the list has loaded, so it records only items whose
        // weather changes.
        controller.itemChangedCallback = { changed.add(it) }
        val pws = controller.stations[1]
        controller.requestWeatherFor(pws)
        await { changed.isNotEmpty() }
        assertEquals("13°C", pws.weather.weather)
        assertEquals("fair", pws.weather.status)
        assertTrue(pws.isOutdated)
        controller.requestWeatherFor(controller.stations[0])
        await { changed.size == 2 }
        assertEquals("12°C", controller.stations[0].weather.weather)
        assertFalse(controller.stations[0].isOutdated)
    }

    @Test
    fun withoutAPositionOnlyTheCurrentStationIsListed() {
        val controller = controller(null)
        controller.loadStations()
        assertEquals(LoadState.SUCCESS, controller.loadState)
        assertEquals(listOf("EGTK"), controller.stations.map { it.id })
        // No server request mentions stations: without a position the list is built without asking
        // the server, which is also why SUCCESS holds right after the call.
        assertEquals(0, server.requests.count { it.contains("stations") })
    }
}
