/*
 * Tests the settings screen opened over the app that launchApp starts, with the app context's
 * domain set to a local server. Before each test the server starts, the device's network location
 * provider is enabled and the app is launched; after each test the app is ended first and then the
 * server is stopped. One test checks that changed switches are read again by a new screen. The
 * others follow the location switch through the permission request, including a screen rebuilt
 * while the request is open.
 */
package app.settings

import androidx.preference.SwitchPreferenceCompat
import java.time.Duration
import app.geolocation.androidLocationManager
import app.geolocation.answerPermissions
import app.geolocation.feedFix
import app.geolocation.launchApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import yo.activity.SettingsActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import android.location.LocationManager as AndroidLocationManager

/** The settings screen, opened over the launched app. */
@RunWith(RobolectricTestRunner::class)
class AppSettingsFragmentTest {
    private lateinit var server: LocalServer
    private lateinit var app: ActivityController<MainActivity>
    /**
     * This is a getter, not a stored value, so each use reads YoModel.locationManager as it is at
     * that moment.
     */
    private val manager get() = YoModel.locationManager

    @Before
    fun startServer() {
        server = LocalServer.start()
        AppContext.setDomain(server.domain)
        // The network provider is enabled before launch because the tests count the app's location
        // requests on that provider.
        shadowOf(androidLocationManager).setProviderEnabled(AndroidLocationManager.NETWORK_PROVIDER, true)
        app = launchApp()
    }

    @After
    fun stop() {
        // If launchApp threw during setup, app is never set, but the server is still stopped.
        if (::app.isInitialized) app.pause().stop().destroy()
        server.stop()
    }

    /**
     * Each call builds a new SettingsActivity, so a second call shows the values as they were
     * stored.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * This assumes the screen holds exactly one fragment, and the !! throws if no switch has the
     * key.
     */
    private fun SettingsActivity.switch(key: String) =
        (supportFragmentManager.fragments.single() as AppSettingsFragment).findPreference<SwitchPreferenceCompat>(key)!!

    @Test
    fun aChangeIsStoredAndReadAgainAtTheNextStart() {
        val settings = open()
        assertTrue(settings.switch("sound").isChecked)
        settings.switch("sound").performClick()
        settings.switch("copyright_bar").performClick()
        assertEquals(0f, SoundOptions.volume)
        assertFalse(UiOptions.toShowCopyrightBar)
        val again = open()
        assertFalse(again.switch("sound").isChecked)
        assertFalse(again.switch("copyright_bar").isChecked)
        assertTrue(again.switch("inspector").isChecked)
    }

    @Test
    fun followingAsksForThePermissionWhenSwitchedOnAndIsReleasedWhenOff() {
        val settings = open()
        val follow = settings.switch("geo_location")
        val requests = { shadowOf(androidLocationManager).getLocationRequests(AndroidLocationManager.NETWORK_PROVIDER) }
        follow.performClick()
        // There is one result per requested name, and -1 is PERMISSION_DENIED. With nothing
        // granted, the switch stays off and no updates are requested.
        answerPermissions(settings, intArrayOf(-1, -1))
        assertFalse(follow.isChecked)
        assertFalse(manager.isGeoLocationEnabled())
        assertTrue(requests().isEmpty())

        follow.performClick()
        // 0 is PERMISSION_GRANTED, so exactly one request is registered on the network provider.
        answerPermissions(settings, intArrayOf(0, 0))
        assertTrue(follow.isChecked)
        assertEquals(1, requests().size)
        // the home is now where the device is
        feedFix(51.5072, -0.1276, Duration.ZERO)
        await { manager.resolveLocationId("#home") == "gn:2643743" }
        // Reloading the model checks that the enabled state was stored and not only held in
        // memory.
        YoModel.load()
        await { YoModel.isLoaded() }
        assertTrue(manager.isGeoLocationEnabled())

        follow.performClick()
        assertFalse(manager.isGeoLocationEnabled())
        assertTrue(requests().isEmpty())
        YoModel.load()
        await { YoModel.isLoaded() }
        assertFalse(manager.isGeoLocationEnabled())
    }

    @Test
    fun theScreenMadeAnewWhileThePermissionIsAskedTakesTheAnswer() {
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val asking = screen.get()
        asking.switch("geo_location").performClick()
        // rotated while the user is asked
        screen.recreate()
        // The answer goes to the rebuilt screen, as Android does. The pending answer is kept in
        // LocationPermissionActivity's companion, so it still reaches the manager.
        answerPermissions(asking, intArrayOf(0, 0), screen.get())
        assertTrue(manager.isGeoLocationEnabled())
        feedFix(51.5072, -0.1276, Duration.ZERO)
        await { manager.resolveLocationId("#home") == "gn:2643743" }
        manager.setGeoLocationEnabled(false)
        // This screen is built here, so the test ends it itself, since @After ends only the
        // launched app.
        screen.pause().stop().destroy()
    }
}
