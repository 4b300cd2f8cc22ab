package app.geolocation

import java.time.Duration
import app.database.DatabaseHolder
import app.permission.LocationPermissions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import yo.activity.MainActivity
import platform.AppContext
import server.LocalServer
import server.await
import yo.lib.mp.model.YoModel
import android.location.LocationManager as AndroidLocationManager

/** The user's places in the launched app: following the device, the weather of the place shown, saving. */
@RunWith(RobolectricTestRunner::class)
class LocationsInTheAppTest {
    private lateinit var server: LocalServer
    private lateinit var app: ActivityController<MainActivity>
    private val manager get() = YoModel.locationManager
    private val temperature get() = YoModel.weather.model.current.temperature.value

    @Before
    fun startServer() {
        server = LocalServer.start()
        AppContext.setDomain(server.domain)
        shadowOf(androidLocationManager).setProviderEnabled(AndroidLocationManager.NETWORK_PROVIDER, true)
    }

    @After
    fun stop() {
        app.pause().stop().destroy()
        server.stop()
    }

    private fun locationRequests() = shadowOf(androidLocationManager).getLocationRequests(AndroidLocationManager.NETWORK_PROVIDER)

    @Test
    fun theDeviceIsFollowedOnceThePermissionIsGivenAndItsPlaceBringsItsWeather() {
        app = launchApp("""{"geoLocationEnabled": true, "homeId": "#auto", "geo": {"latitude": "51.75", "longitude": "-1.26", "locationId": "gn:2640729"}}""")
        val activity = app.get()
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
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)
        answerPermissions(activity, intArrayOf(0, 0))
        assertEquals(1, locationRequests().size)
        feedFix(51.5072, -0.1276, Duration.ZERO)
        await { manager.resolveLocationId("#home") == "gn:2643743" }
        await { temperature == 16f }
        manager.setGeoLocationEnabled(false)
    }

    @Test
    fun aPlaceSelectedBringsItsWeatherAndIsKept() {
        app = launchApp()
        await { temperature == 12f }
        manager.setLocation("gn:2643743", true)
        await { temperature == 16f }
        // the window selects it and saves
        val saved = DatabaseHolder.getDatabase().propertiesQueries.selectByKey("location")
        await { saved.executeAsOneOrNull()?.value?.contains("\"selectedId\":\"gn:2643743\"") == true }
        YoModel.load()
        await { YoModel.isLoaded() }
        assertEquals("gn:2643743", manager.getLocationId())
    }
}
