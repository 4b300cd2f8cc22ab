/*
 * Launches MainActivity under Robolectric and drives the HostFragment it hosts, to check app
 * indexing, the location back stack, alarm prompts and notification prompts. Each test starts with
 * launch, which restarts a stalled model load, builds the activity from an intent and steps the
 * main looper until the model is loaded and the main window's preload has finished. hud then steps
 * further until the window has a screen. texts walks the display tree to collect the labels shown,
 * and press turns a label into touch events on the GL view, so the checks read what a user would
 * see.
 */
package app.ui

import alarm.AlarmInstance
import android.content.Intent
import android.view.MotionEvent
import app.geolocation.LocationCache
import app.hud.AppPhoneScreen
import com.google.firebase.appindexing.FirebaseAppIndex
import com.google.firebase.appindexing.FirebaseUserActions
import geom.Vec2
import i18n.Localizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import text.TextField
import uikit.Button
import yo.activity.MainActivity
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import java.util.concurrent.TimeUnit

/** The main screen's controllers that [HostFragment] makes, each doing its job in the launched app. */
@RunWith(RobolectricTestRunner::class)
class HostFragmentTest {
    /** Launches the app with [extras] on its intent and runs its clock until the window's preload is done. */
    private fun launch(vararg extras: Pair<String, Any>): ActivityController<MainActivity> {
        // A model load an earlier test left running never finishes (the looper's queue is cleared
        // between tests), so it is started anew.
        if (!YoModel.loadTask.isFinished) YoModel.load()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // Long values keep their type, so the alarm id arrives as a Long; every other value is put
        // as a String.
        for ((key, value) in extras) if (value is Long) intent.putExtra(key, value) else intent.putExtra(key, value as String)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // At most a minute of real time, however busy the machine.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            // A null preloadTask is taken to mean the preload has finished.
            if (YoModel.isLoaded() && host(controller).mainWindow.preloadTask == null) return controller
            // The looper runs in 10 ms steps, and the short sleep gives work on other threads time
            // to post back to it.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
        throw AssertionError("not preloaded")
    }

    private fun host(controller: ActivityController<MainActivity>) =
        controller.get().supportFragmentManager.fragments.single() as HostFragment

    /** Runs the app's clock until its HUD is open, and gives it. */
    private fun hud(controller: ActivityController<MainActivity>): AppPhoneScreen {
        val window = host(controller).mainWindow
        val end = System.currentTimeMillis() + 60_000
        while (window.screen == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
        // If the minute runs out with no screen, the !! throws here.
        return window.screen!!
    }

    /** The texts shown in [ob] and under it. */
    private fun texts(ob: DisplayObject): List<TextField> =
        listOfNotNull(ob as? TextField) + ((ob as? DisplayObjectContainer)?.children?.flatMap(::texts) ?: emptyList())

    /** Touches the HUD's button [label] as a user does: down and up on its middle, on the GL view. */
    private fun press(controller: ActivityController<MainActivity>, label: String) {
        // The label is a TextField whose parent is the Button. single fails if the label is
        // missing or shown twice.
        val button = texts(hud(controller)).single { it.text == label }.parent as Button
        // The button's middle is worked out in its own coordinates and converted to global ones,
        // and the touch events carry that global point.
        val middle = button.localToGlobal(Vec2(button.width / 2, button.height / 2), Vec2())
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Both events have down and event times of 0 and no meta state: a down followed by an
            // up at the same point, as a tap.
            host(controller).glView!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, middle.x, middle.y, 0))
        }
        // Runs whatever the touch posted to the main looper before the test reads the result.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun appIndexShowsTheSelectedLocationsPageWhileStarted() {
        val controller = launch()
        val location = YoModel.locationManager
        // Picks a location other than the one now resolved, so setLocation really changes it and a
        // new page is indexed.
        val id = location.getLocationIds().first { it != location.resolveLocationId(location.getLocationId()) }
        location.setLocation(id, true)
        val page = FirebaseAppIndex.getInstance(null).indexables.last()
        assertEquals(Localizer.get("Weather") + " " + LocationCache.get(id).name, page.name)
        assertTrue(page.url!!, page.url!!.endsWith("/weather.php?location_id=$id"))
        // These are the views that have started but not yet ended. Stopping the activity ends one
        // for this page, and starting it again begins it anew.
        val views = FirebaseUserActions.getInstance(null).started
        val viewing = views.count { it.url == page.url }
        assertTrue(viewing > 0)
        controller.pause().stop()
        assertEquals(viewing - 1, views.count { it.url == page.url })
        controller.start()
        assertEquals(viewing, views.count { it.url == page.url })
    }

    @Test
    fun backStackPopsToTheLocationBeforeAndIsClearedOnReset() {
        val host = host(launch())
        // backStackController is private, so it is read by reflection; renaming the field breaks
        // this test.
        val backStack = HostFragment::class.java.getDeclaredField("backStackController")
            .apply { isAccessible = true }.get(host) as BackStackController
        // Destructuring needs at least two stored locations.
        val (first, second) = YoModel.locationManager.getLocationIds()
        backStack.onLocationSelect(first, false)
        backStack.onLocationSelect(second, false)
        // The banner is hidden first, so the assert below shows that changing the root made it
        // visible.
        host.mainWindow.setBannerVisible(false)
        backStack.changeRootLocation(second)
        assertEquals(first, YoModel.locationManager.getLocationId())
        assertTrue(host.mainWindow.isBannerVisible)
        assertTrue(backStack.canPop())
        host.mainWindow.resetSignal.emit()
        assertFalse(backStack.canPop())
    }

    @Test
    fun anAlarmIntentShowsThePromptOnTheHudAndSnoozingSendsTheSnoozeAndFinishes() {
        // The alarm is registered under id 7 before launch, so the activity finds it from the
        // intent's _id.
        AlarmInstance.instances[7L] = AlarmInstance(7L)
        val controller = launch("_id" to 7L)
        val activity = controller.get()
        val prompt = host(controller).mainWindow.model.screen.alarmPrompt
        assertTrue(prompt.isActive() && activity.isAlarmActive)
        assertTrue(texts(hud(controller)).any { it.text == "Dismiss" })
        press(controller, "Snooze")
        assertFalse(texts(hud(controller)).any { it.text == "Dismiss" })
        val snooze = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last()
        assertEquals("SNOOZE_MAIN_DIALOG", snooze.getStringExtra("action"))
        assertEquals(7L, snooze.getLongExtra("_id", -1))
        assertTrue(activity.isFinishing && !activity.isAlarmActive)
    }

    @Test
    fun aBadAlarmIdLeavesAlarmMode() {
        // 999L names no registered instance, and "505" is put as a String rather than a Long;
        // neither one puts the activity in alarm mode.
        for (id in listOf<Any>(999L, "505")) assertFalse(launch("_id" to id).get().isAlarmActive)
    }

    @Test
    fun notificationPromptsShowOnTheHudAndTheirButtonsOpenTheStoreOrTheLandscape() {
        // versionCode is passed as a String, since launch puts every non-Long extra as a String.
        val update = launch(NotificationExtras.EXTRA_TITLE to "New look", "versionCode" to "999999")
        assertTrue(texts(hud(update)).any { it.text == "New look" })
        press(update, "Update")
        assertEquals(StoreUtil.getProductPageUrl(), shadowOf(update.get()).nextStartedActivity.dataString)
        val landscape = launch(NotificationExtras.EXTRA_TITLE to "New", NotificationExtras.EXTRA_TEXT to "A lake", "landscape" to "com.yowindow.village2")
        // The title and text are shown joined by a line break.
        assertTrue(texts(hud(landscape)).any { it.text == "New\nA lake" })
        val place = LocationCache.get(host(landscape).mainWindow.model.location.resolvedId)
        // The place's bound landscape is kept so it can be put back at the end.
        val bound = place.landscape
        press(landscape, "Open")
        assertEquals("com.yowindow.village2", YoModel.landscapeManager.selectedLandscapeId)
        assertEquals("com.yowindow.village2", place.landscape)
        assertTrue(host(landscape).mainWindow.settingsModel.shown == null)
        // The place lives on in memory into the next tests: its landscape is put back.
        place.setLandscapeId(bound)
    }
}
