package app.hud

import android.view.KeyEvent
import android.view.MotionEvent
import geom.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.ui.UiControl
import uikit.Button
import village.OpenVillage
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import window.MainWindow
import java.util.Calendar
import java.util.TimeZone

/** The HUD over the village, as the app opens them at the start (320x470, in portrait). */
@RunWith(RobolectricTestRunner::class)
class HudTest {
    private lateinit var village: OpenVillage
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
        assertTrue("horizon at $horizon", horizon > screen.hud.height && horizon < view.height)
        // The ground the villagers walk on is in sight, and the house's door with it.
        val door = village.arena.door!!.localToGlobal(Vec2())
        assertTrue("door at $door", door.x in 0f..view.width && door.y in horizon..view.height)
        for (actor in village.arena.actorContainer.children.filterIsInstance<LandscapeActor>().filter { it.isVisible && it.worldZ > 0f }) {
            val y = actor.localToGlobal(Vec2()).y
            assertTrue("${actor.name} at $y", y in horizon..view.height)
        }
    }
}
