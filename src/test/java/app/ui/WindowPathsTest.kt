package app.ui

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import yo.activity.MainActivity
import java.util.concurrent.TimeUnit
import yo.core.options.TimeOptions
import yo.lib.mp.model.YoModel

/** The window's paths from the user in the launched app: background, Back, the landscape picker and its binding dialog. */
@RunWith(RobolectricTestRunner::class)
class WindowPathsTest {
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
        while ((!YoModel.isLoaded() || !window.isPreloaded) && System.currentTimeMillis() < end) {
            idle(10)
            Thread.sleep(2)
        }
        check(window.isPreloaded)
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun selectOtherPlace(): String {
        val id = locations.getLocationIds().first { it != locations.resolveLocationId(locations.getLocationId()) }
        locations.setLocation(id, true)
        return id
    }

    @Test
    fun awayMoreThanTwoMinutesTheAppComesBackHomeAtLiveTime() {
        selectOtherPlace()
        window.model.momentController.setInstantLocalTimeMs(0L)
        controller.pause().stop()
        // The app's clock is the wall clock: the time away is moved back instead.
        TimeOptions.backgroundTimestamp -= 150_000L
        controller.start().resume()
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
        touch.pinching = true
        pressBack()
        assertFalse(touch.isPinching())
        assertEquals(second, locations.getLocationId())
        pressBack()
        assertEquals(first, locations.getLocationId())
        pressBack()
        assertEquals("#home", locations.getLocationId())
        assertFalse(controller.get().isFinishing)
        pressBack()
        assertTrue(controller.get().isFinishing)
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
        window.afterNativeWindowClosed()
        idle(100)
        assertEquals(0, window.nativeWindowCounter)
        assertTrue(host.glView!!.scene.landscapeHolder.isPlay)
    }
}
