/*
 * Drives the launched main activity against a local server. It checks how the location manager
 * follows the device, resolves the home place, brings each place's weather and keeps choices
 * across a model reload. Setup points the app's domain at the server and enables the shadow
 * network provider before any launch. Each test launches through launchApp, optionally with saved
 * options, then polls the model with await until ids or temperature settle. Teardown pauses, stops
 * and destroys the activity only when a test launched one, then stops the server.
 */
package app.geolocation

import android.view.ViewGroup
import android.widget.ListView
import java.time.Duration
import app.database.DatabaseHolder
import app.permission.LocationPermissions
import app.stationlist.StationsListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import yo.activity.MainActivity
import platform.AppContext
import server.LocalServer
import server.await
import yo.lib.mp.model.YoModel
import android.location.LocationManager as AndroidLocationManager

/** The user's places in the launched app: following the device, the weather of the place shown, saving, stations. */
@RunWith(RobolectricTestRunner::class)
class LocationsInTheAppTest {
    /**
     * Started fresh before each test; its domain must be set before the app launches so the app's
     * requests reach it.
     */
    private lateinit var server: LocalServer
    /**
     * Left unset until a test launches the app; teardown checks isInitialized, so a test that
     * fails earlier still stops the server.
     */
    private lateinit var app: ActivityController<MainActivity>
    /**
     * A getter, so each read sees YoModel.locationManager as it is at that moment, also after a
     * YoModel.load().
     */
    private val manager get() = YoModel.locationManager
    /**
     * Read anew on every poll, so await conditions see the temperature as the weather arrives.
     */
    private val temperature get() = YoModel.weather.model.current.temperature.value

    @Before
    fun startServer() {
        server = LocalServer.start()
        AppContext.setDomain(server.domain)
        // The network provider is the one whose requests the tests count, so it is enabled before
        // the app starts asking for fixes.
        shadowOf(androidLocationManager).setProviderEnabled(AndroidLocationManager.NETWORK_PROVIDER, true)
    }

    @After
    fun stop() {
        if (::app.isInitialized) app.pause().stop().destroy()
        server.stop()
    }

    /**
     * Every request the app has made to the shadow network provider: empty means the device is not
     * followed, one entry means it is.
     */
    private fun locationRequests() = shadowOf(androidLocationManager).getLocationRequests(AndroidLocationManager.NETWORK_PROVIDER)

    @Test
    fun theDeviceIsFollowedOnceThePermissionIsGivenAndItsPlaceBringsItsWeather() {
        // The saved options turn geolocation on and set the home to follow the device. They also
        // give a last known place, so before any fix the home resolves to that place's id.
        app = launchApp("""{"geoLocationEnabled": true, "homeId": "#auto", "geo": {"latitude": "51.75", "longitude": "-1.26", "locationId": "gn:2640729"}}""")
        val activity = app.get()
        // The permission request made as the activity started is kept, to tell it apart from the
        // one the reload makes.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(LocationPermissions.getLocationPermissions().toList(), asked.requestedPermissions.toList())
        // an interrupted request answers nothing: the app stays on its place and follows nothing
        answerPermissions(activity, null)
        assertTrue(locationRequests().isEmpty())
        assertEquals("gn:2640729", manager.resolveLocationId("#home"))
        await { temperature == 12f }

        // asked again at the next start, and given
        YoModel.load()
        await { YoModel.isLoaded() }
        // A different request object shows the reload asked again, rather than the first request
        // being seen twice.
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)
        // Both permissions granted (0 is PackageManager.PERMISSION_GRANTED); the app then
        // registers exactly one request with the network provider.
        answerPermissions(activity, intArrayOf(0, 0))
        assertEquals(1, locationRequests().size)
        // A fix at other coordinates: the home follows it to another place id, and the weather
        // follows the home.
        feedFix(51.5072, -0.1276, Duration.ZERO)
        await { manager.resolveLocationId("#home") == "gn:2643743" }
        await { temperature == 16f }
        // Following is turned off so the shared YoModel does not carry it into later tests.
        manager.setGeoLocationEnabled(false)
    }

    @Test
    fun aPlaceSelectedBringsItsWeatherAndIsKept() {
        app = launchApp()
        await { temperature == 12f }
        // Selecting the place makes it the current one; its weather replaces the first place's.
        manager.setLocation("gn:2643743", true)
        await { temperature == 16f }
        // the window selects it and saves
        val saved = DatabaseHolder.getDatabase().propertiesQueries.selectByKey("location")
        await { saved.executeAsOneOrNull()?.value?.contains("\"selectedId\":\"gn:2643743\"") == true }
        // Reloading the model from the database shows the selection was stored, not only held in
        // memory.
        YoModel.load()
        await { YoModel.isLoaded() }
        assertEquals("gn:2643743", manager.getLocationId())
    }

    @Test
    fun aStationPickedInTheListBringsThePlacesWeatherFromItAndIsKept() {
        app = launchApp()
        await { temperature == 12f }
        val screen = Robolectric.buildActivity(StationsListActivity::class.java).setup().get()
        // The list is the first child of the stations activity's content root.
        val list = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // the place's record, refreshed from the server, names its station: the first row, checked
        await { list.adapter?.count == 3 }
        assertEquals(0, list.checkedItemPosition)
        // Clicks the second row, position and id both 1, picking another station than the checked
        // one.
        list.performItemClick(null, 1, 1)
        await { temperature == 13f }
        YoModel.load()
        await { YoModel.isLoaded() }
        // After a reload the cached place record still names the picked station, so the choice was
        // saved.
        assertEquals("IOXFOR12", LocationCache.get("gn:2640729")!!.getStationInfo()!!.id)
    }
}
