/*
 * Tests the main window's HUD over the village. It covers the landscape's layout under the HUD,
 * its buttons and their effect on the moment, the seasonal action row, notification promos, key
 * focus, the drag that hides the HUD, messages, and the inspector in a wide view. Each test opens
 * a fresh OpenVillage and takes the phone screen from its main window. Touches and taps go through
 * the village's helpers, and OpenVillage.idle advances time wherever an effect needs frames.
 */
package app.hud

import android.content.Intent
import android.view.KeyEvent
import android.view.MotionEvent
import app.ui.NotificationExtras
import geom.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import rs.lib.mp.ui.UiControl
import text.TextField
import uikit.Button
import village.OpenVillage
import window.MainWindow
import yo.activity.MainActivity
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.YoModel
import java.util.Calendar
import java.util.TimeZone

/** The HUD over the village, as the app opens them at the start (320x470, in portrait). */
@RunWith(RobolectricTestRunner::class)
class HudTest {
    private lateinit var village: OpenVillage
    /**
     * Taken from the window of the village opened last; openVillage sets both fields, and the
     * wide-view test calls it again to refresh them.
     */
    private lateinit var screen: AppPhoneScreen

    @Before
    fun openVillage() {
        village = OpenVillage()
        screen = (village.glView.appWindow as MainWindow).screen!!
    }

    /** Where [y] of the landscape's content shows on the screen. */
    private fun screenY(y: Float) = village.landscape.localToGlobal(Vec2(0f, y)).y

    @Test
    fun theVillageShowsUnderTheHudInATallView() {
        val view = village.landscape.view
        val horizon = screenY(view.getHorizonLevel())
        // The horizon must fall below the HUD and above the view's bottom.
        assertTrue("horizon at $horizon", horizon > screen.hud.height && horizon < view.height)
        // The ground the villagers walk on is in sight, and the house's door with it.
        val door = village.arena.door!!.localToGlobal(Vec2())
        assertTrue("door at $door", door.x in 0f..view.width && door.y in horizon..view.height)
        // Only visible actors with positive z are checked; each must show between the horizon and
        // the bottom.
        for (actor in village.arena.actorContainer.children.filterIsInstance<LandscapeActor>().filter { it.isVisible && it.worldZ > 0f }) {
            val y = actor.localToGlobal(Vec2()).y
            assertTrue("${actor.name} at $y", y in horizon..view.height)
        }
    }

    @Test
    fun theHudButtonsShowLiveTakesTheTimeBackAndActionsShowTheSeasonsActions() {
        for (button in listOf(screen.liveButtonController.getButton(), screen.landscapeButton, screen.landscapeActionsButton, screen.reportWeatherButton, screen.radarButton)) {
            // Each button must have been laid out with a size.
            assertTrue(button.width > 0 && button.height > 0)
        }
        val moment = village.holder.momentController!!.moment
        // A 100 px swipe right takes the time off live; the live button brings it back.
        village.touch(MotionEvent.ACTION_DOWN, 100f, 300f)
        village.touch(MotionEvent.ACTION_MOVE, 200f, 300f)
        village.touch(MotionEvent.ACTION_UP, 200f, 300f)
        assertFalse(moment.isLive)
        village.tap(screen.liveButtonController.getButton())
        assertTrue(moment.isLive)

        val row = screen.hud.landscapeActionsController.buttons()
        // The actions row starts hidden and shows when the actions button is tapped.
        assertFalse(row.isVisible)
        village.tap(screen.landscapeActionsButton)
        assertTrue(row.isVisible)
        // Each row button holds one child whose name, without the action_ prefix, names its
        // action.
        fun shown() = row.children.map { (it as Button).children.single().name.removePrefix("action_") }
        fun atMonth(month: Int): List<String> {
            // Noon on the 15th of the month, in UTC.
            val date = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { set(2026, month, 15, 12, 0) }
            // The moment's local time is set and 50 ms idled, so the row refills for that season.
            village.holder.momentController!!.setInstantLocalTimeMs(date.timeInMillis)
            OpenVillage.idle(50)
            return shown()
        }
        // January gives the winter five and July the summer five, in row order.
        assertEquals(listOf("sleigh", "skating", "ski", "snowman", "snowball"), atMonth(Calendar.JANUARY))
        assertEquals(listOf("sunbathe", "swim", "duck", "spade", "scythe"), atMonth(Calendar.JULY))
        village.tap(row.children.first())
    }

    @Test
    fun liveWhileAFlingRunsStaysLive() {
        val moment = village.holder.momentController!!.moment
        // Moves 60 px apart and 16 ms apart make a fast swipe, so the motion can go on after the
        // finger lifts.
        village.touch(MotionEvent.ACTION_DOWN, 60f, 300f)
        for (x in listOf(120f, 180f, 240f)) {
            OpenVillage.idle(16)
            village.touch(MotionEvent.ACTION_MOVE, x, 300f)
        }
        village.touch(MotionEvent.ACTION_UP, 240f, 300f)
        OpenVillage.idle(150)
        assertFalse(moment.isLive)
        village.tap(screen.liveButtonController.getButton())
        // Two seconds after tapping live the moment must still be live, so nothing left from the
        // swipe pulls it off again.
        OpenVillage.idle(2000)
        assertTrue(moment.isLive)
    }

    @Test
    fun theActionsButtonShowsItsRowInsideTheViewAndHidesItInATallAndAWideView() {
        // The first pass uses the default tall portrait screen. The second sets wide landscape
        // qualifiers and reopens the village, which refreshes screen.
        for (wide in listOf(false, true)) {
            if (wide) {
                RuntimeEnvironment.setQualifiers("w640dp-h360dp-land")
                openVillage()
            }
            val row = screen.hud.landscapeActionsController.buttons()
            village.tap(screen.landscapeActionsButton)
            assertTrue(row.isVisible)
            val left = row.localToGlobal(Vec2()).x
            val right = row.localToGlobal(Vec2(row.width, 0f)).x
            // The row's left and right edges, in stage coordinates, must lie inside the stage.
            assertTrue("row from $left to $right", left >= 0f && right <= village.glView.stage.width)
            // A second tap hides the row again.
            village.tap(screen.landscapeActionsButton)
            assertFalse(row.isVisible)
        }
    }

    @Test
    fun theNotificationsPromosShowTheirTextAndTheirButtonsBuyOpenTheEggOrClose() {
        /** Launches the app by the notification of [promoId], sees its prompt's [text], presses its button and tells whether that bought. */
        fun press(promoId: String, text: String): Boolean {
            // The intent carries a title and a promo id as notification extras.
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
                .putExtra(NotificationExtras.EXTRA_TITLE, "Promo").putExtra(NotificationExtras.EXTRA_PROMO_ID, promoId)
            village = OpenVillage(intent)
            val window = village.glView.appWindow as MainWindow
            // The window's screen shows exactly one prompt panel, with one text field and one
            // button.
            val panel = window.screen!!.children.filterIsInstance<PromptPanel>().single()
            assertEquals(text, panel.children.filterIsInstance<TextField>().single().getText())
            var refreshed = false
            // Set before the tap, so only a refresh that the button starts counts.
            YoModel.billingController.service.onRefreshFinish.once { refreshed = true }
            // Cleared so the Landscape log read after the egg press holds only that press's lines.
            ShadowLog.clear()
            village.tap(panel.children.filterIsInstance<Button>().single())
            OpenVillage.idle(50)
            // No settings panel is left shown after the button.
            assertEquals(null, window.settingsModel.shown)
            return refreshed
        }
        // Of the three promos only the sale's button starts a billing refresh.
        assertTrue(press("sale", "Unlimited at a sale price"))
        assertTrue(YoModel.licenseManager.isFree())
        assertFalse(press("easterEggHunt", "Easter egg hunt"))
        assertEquals(listOf("surprise egg: the landscape has none"), ShadowLog.getLogsForTag("Landscape").map { it.msg })
        assertFalse(press("photoLandscape", "Make a landscape of your photo"))
    }

    @Test
    fun theKeysMoveTheFocusFromControlToControl() {
        fun press(keyCode: Int) {
            village.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            village.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        val timeBar = screen.timeBarController.getFocusView()
        val controls = listOf<UiControl>(timeBar, screen.landscapeButton, screen.liveButtonController.getButton())
        fun focused() = controls.filter { it.isFocused() }
        // The time bar has focus at the start. Down moves it to the landscape button and then the
        // live button; up goes straight back to the time bar.
        assertEquals(listOf(timeBar), focused())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf(screen.landscapeButton), focused())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf(screen.liveButtonController.getButton()), focused())
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(listOf(timeBar), focused())
    }

    @Test
    fun aDragDownTheLandscapeHidesTheHudAndAnotherShowsItAgain() {
        val timeBar = screen.timeBarController.getTimeBar()
        // The HUD follows the finger, and settles on the nearer end when let go.
        fun drag(): Float {
            // One down time for the whole drag, from y = 200 to 320.
            val down = android.os.SystemClock.uptimeMillis()
            village.touch(MotionEvent.ACTION_DOWN, 160f, 200f, down)
            village.touch(MotionEvent.ACTION_MOVE, 160f, 240f, down)
            val midway = timeBar.alpha
            village.touch(MotionEvent.ACTION_MOVE, 160f, 320f, down)
            village.touch(MotionEvent.ACTION_UP, 160f, 320f, down)
            return midway
        }
        // Midway the bar's alpha is 0.6 on the hiding drag and 0.4 on the showing one. Each drag,
        // let go past its middle, settles at the far end.
        assertEquals(0.6f, drag(), 0.01f)
        assertFalse(screen.hud.isShown())
        assertEquals(0f, timeBar.alpha)
        assertEquals(0.4f, drag(), 0.01f)
        assertTrue(screen.hud.isShown())
        assertEquals(1f, timeBar.alpha)
    }

    @Test
    fun aMessageShowsOverTheLandscapeAndHeartsFromTheHudToTheHorizon() {
        screen.showMessage("Hello")
        // A message counts as an active dialog and shows in a single text popup.
        assertTrue(screen.isDialogActive())
        assertEquals("Hello", screen.children.filterIsInstance<effects.TextPopup>().single().getTextField().getText())
        val hearts = screen.createHeartEffect()
        // The hearts reach from at or above the HUD offset down to at least the horizon.
        assertTrue(hearts.y <= screen.hudOffset && hearts.y + hearts.height >= screenY(village.landscape.view.getHorizonLevel()))
    }

    @Test
    @Config(qualifiers = "land")
    fun inAWideViewATapOnTheFlowPanelOpensTheInspector() {
        val folder = screen.inspectorFolderController.folder()
        assertFalse(folder.isExpanded())
        village.tap(screen.hud.flowPanel!!)
        // 300 ms lets the folder finish opening.
        OpenVillage.idle(300)
        assertTrue(folder.isExpanded())
    }
}
