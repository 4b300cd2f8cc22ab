/*
 * Each test starts a LocalServer, points the app's domain at it, grants coarse location and
 * enables the network provider, then loads the model and waits for it. The server's request log
 * lets the test count location downloads as fixes are fed through feedFix.
 */
package app.geolocation

import android.Manifest
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import platform.AppContext
import server.LocalServer
import yo.lib.mp.model.YoModel
import android.location.LocationManager as AndroidLocationManager
import server.await

@RunWith(RobolectricTestRunner::class)
class GeoLocationMonitorTest {
    private lateinit var server: LocalServer
    private val manager get() = YoModel.locationManager
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = LocalServer.start()
        AppContext.setDomain(server.domain)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(androidLocationManager).setProviderEnabled(AndroidLocationManager.NETWORK_PROVIDER, true)
        val task = YoModel.load()
        await { task.isFinished }
        assertTrue(YoModel.isLoaded())
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Counts the server's log entries for the location endpoint, matched exactly as the server
     * records them.
     */
    private fun placeRequests() = server.requests.count { it == "GET api /location" }

    @Test
    fun aFixIsDownloadedAndOnlyASignificantMoveDownloadsAgain() {
        manager.geoLocationMonitor.requestMonitoring()
        feedFix(51.7520, -1.2577)
        // The first fix leads to a place download resolving to gn:2640729, which #auto then maps
        // to.
        await { manager.locationState().locationId == "gn:2640729" }
        assertEquals(1, placeRequests())
        assertEquals(51.752, manager.locationState().latitude, 0.001)
        assertEquals("gn:2640729", manager.resolveLocationId("#auto"))

        // 300 m on: the same place, seen again, nothing downloaded
        val seen = manager.locationState().lastCityIdTimestamp
        // 0.0027° of latitude is about 300 m: the same place, so only lastCityIdTimestamp moves.
        feedFix(51.7547, -1.2577)
        // Five 100 ms looper steps give the monitor time to handle the fix, since there is no
        // condition to await.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertTrue(manager.locationState().lastCityIdTimestamp > seen)
        assertEquals(1, placeRequests())

        // to London: a new place
        feedFix(51.5072, -0.1276)
        await { manager.locationState().locationId == "gn:2643743" }
        assertEquals(2, placeRequests())
        assertEquals("London", LocationCache.get("gn:2643743")!!.displayName())
        // Pairs the requestMonitoring at the start of the test.
        manager.geoLocationMonitor.releaseMonitoring()
    }
}
