/*
 * Drives the launched MainActivity along a user's paths through its main window: coming back from
 * the background, Back presses, the landscape picker dialog and the geo-landscape binding
 * question. Construction restarts a stalled model load, builds the activity, steps the main looper
 * until the model is loaded and the window preloaded, then pauses the GL view, so each test starts
 * from a prepared window. The tests change locations, time and landscapes through the shared
 * model, and they read the window's nativeWindowCounter, which is 1 while a picker or dialog is
 * open and 0 once it closes.
 */
package app.ui

import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.geolocation.LocationCache
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import yo.activity.MainActivity
import yo.core.options.TimeOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.options.UiOptions

/** The window's paths from the user in the launched app: background, Back, the landscape picker and its binding dialog. */
@RunWith(RobolectricTestRunner::class)
class WindowPathsTest {
    /**
     * Kotlin runs init blocks and property initializers in the order they are written, so the load
     * is restarted before the activity below is built.
     */
    init {
        // A model load an earlier test left running never finishes (the looper's queue is cleared
        // between tests), so it is started anew.
        if (!YoModel.loadTask.isFinished) YoModel.load()
    }

    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val host = controller.get().supportFragmentManager.fragments.single() as HostFragment
    private val window = host.mainWindow
    private val locations = YoModel.locationManager

    init {
        // Until the window's preload is done, at most a minute of real time, however busy the machine.
        val end = System.currentTimeMillis() + 60_000
        // The loop waits for both the model and the window, and the sleep lets work on other
        // threads post back to the looper.
        while ((!YoModel.isLoaded() || !window.isPreloaded) && System.currentTimeMillis() < end) {
            idle(10)
            Thread.sleep(2)
        }
        // If the minute passed first, this fails construction with an IllegalStateException.
        check(window.isPreloaded)
        stopFrames()
    }

    // The village's own life is not what these paths are about (its scenes run in their own
    // tests): the GL view's frames stop, while the window's work on the main looper goes on.
    private fun stopFrames() = host.glView!!.onPause()

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun awayMoreThanTwoMinutesTheAppComesBackHomeAtLiveTime() {
        // Picks a location other than home, so the later return home is visible.
        locations.setLocation(locations.getLocationIds().first { it != locations.resolveLocationId("#home") }, true)
        // Time 0 moves the moment away from live time, so its becoming live again shows the reset.
        window.model.momentController.setInstantLocalTimeMs(0L)
        controller.pause().stop()
        // The app's clock is the wall clock: the time away is moved back instead.
        TimeOptions.backgroundTimestamp -= 150_000L
        controller.start().resume()
        // The frames are stopped again after the resume, as in setup.
        stopFrames()
        idle(100)
        assertEquals("#home", locations.getLocationId())
        assertTrue(window.model.momentModel.moment.isLive)
    }

    private fun pressBack() {
        val activity = controller.get()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun backEndsAPinchThenGoesBackThroughThePlacesPickedAndClosesTheAppAtHome() {
        locations.setLocation("#home", true)
        val (first, second) = locations.getLocationIds().filter { it != locations.resolveLocationId("#home") }
        locations.setLocation(first, true)
        locations.setLocation(second, true)
        val touch = host.glView!!.scene.landscapeHolder.touchController
        // The first Back ends a pinch in progress and leaves the location as it is.
        touch.pinching = true
        pressBack()
        assertFalse(touch.isPinching())
        assertEquals(second, locations.getLocationId())
        // Each later Back goes one place back, in the reverse of the order they were set.
        pressBack()
        assertEquals(first, locations.getLocationId())
        pressBack()
        assertEquals("#home", locations.getLocationId())
        assertFalse(controller.get().isFinishing)
        pressBack()
        assertTrue(controller.get().isFinishing)
    }

    /** Presses the HUD's landscape button, once the HUD is open (the button has no size to touch until it has its icon). */
    private fun pressLandscapeButton() {
        val end = System.currentTimeMillis() + 60_000
        // Waits for the screen without the sleep that setup uses; the button is read only once the
        // screen exists.
        while (window.screen == null && System.currentTimeMillis() < end) idle(10)
        val button = window.screen!!.landscapeButton
        button.onClick.dispatch(button)
        idle(100)
    }

    /** The open dialog's close button and list, after a layout. */
    private fun organizer(): Pair<Button, RecyclerView> {
        // The dialog's content holds one group whose first child is the close button and second
        // the list; the casts fail if that layout changes.
        val content = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return content.getChildAt(0) as Button to content.getChildAt(1) as RecyclerView
    }

    private fun pick(landscapeId: String) {
        val list = organizer().second
        // Adapter positions are one past the landscape's index in landscapeIds, as the list has
        // one row before the landscapes. An id missing from the list gives -1 + 1 = 0, which is
        // that first row.
        val row = YoModel.landscapeManager.landscapeIds.indexOf(landscapeId) + 1
        // A holder exists only for a laid-out row, and the !! fails otherwise.
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        idle(100)
    }

    @Test
    fun theLandscapeButtonOpensTheListWhichBackClosesAndAPickShowsThatLandscapeHere() {
        locations.setLocation("#home", true)
        val home = LocationCache.get(locations.resolveLocationId("#home")!!)!!
        val before = home.landscape
        val village2 = YoModel.landscapeManager.landscapeIds.single { it.endsWith(".village2") }
        pressLandscapeButton()
        // One native window is open while the list is up, and the close button brings the count
        // back to 0 without finishing the activity.
        assertEquals(1, window.nativeWindowCounter)
        organizer().first.performClick()
        idle(100)
        assertEquals(0, window.nativeWindowCounter)
        assertFalse(controller.get().isFinishing)
        pressLandscapeButton()
        pick(village2)
        assertEquals(0, window.nativeWindowCounter)
        assertEquals(village2, YoModel.landscapeManager.findLandscapeIdForLocationId("#home"))
        // The home place's landscape is put back, since the place outlives the test.
        home.setLandscapeId(before)
    }

    @Test
    fun atTheGeoHomeAPickAsksHowFarItReachesAndKeepsTheAnswerWithThatLandscape() {
        // The current location settings are copied out, so they can be read back with geo-location
        // turned on and then restored unchanged at the end.
        val settings = LinkedHashMap<String, JsonElement>().also { locations.settings.writeJson(it) }
        locations.settings.readJson(JsonObject(settings + ("geoLocationEnabled" to JsonPrimitive(true))))
        locations.setLocation("#home", true)
        // 600,000 ms puts the last request ten minutes before now.
        UiOptions.lastGeoLandscapeBindingRequestTimestamp = System.currentTimeMillis() - 600_000L
        val village2 = YoModel.landscapeManager.landscapeIds.single { it.endsWith(".village2") }
        pressLandscapeButton()
        pick(village2)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(1, window.nativeWindowCounter)
        // Choosing item 1 answers with the reach that is stored as "region".
        dialog.listView.performItemClick(null, 1, 1L)
        idle(100)
        assertFalse(dialog.isShowing)
        assertEquals(0, window.nativeWindowCounter)
        assertEquals("region", GeoLandscapeBinding.read("#home"))
        assertEquals(village2, YoModel.landscapeManager.findLandscapeIdForLocationId("#home"))
        locations.settings.readJson(JsonObject(settings))
    }

    @Test
    fun theWindowKnowsTheSizeOfItsView() {
        assertTrue(host.glView!!.width > 0)
        assertEquals(host.glView!!.width to host.glView!!.height, window.surfaceWidth to window.surfaceHeight)
    }

    @Test
    fun aNativeWindowClosedTwiceIsReportedAndTheLandscapePlaysOn() {
        window.beforeNativeWindowOpen()
        idle(100)
        window.afterNativeWindowClosed()
        // A second close with nothing open must leave the counter at 0 rather than take it below.
        window.afterNativeWindowClosed()
        idle(100)
        assertEquals(0, window.nativeWindowCounter)
        assertTrue(host.glView!!.scene.landscapeHolder.isPlay)
    }
}
