/*
 * Sends synthetic touch events to the landscape's GL view and checks what they do to the time
 * moment, the view's scale and position, and the characters. The first test runs the real main
 * activity and waits for the landscape holder's moment controller. The others use OpenVillage,
 * which brings up the village and gives touch and tap helpers. Within a gesture every event shares
 * one down time and takes the current uptime as its event time, so the events read as one gesture
 * in order.
 */
package app.gesture.scroll

import android.os.SystemClock
import android.view.MotionEvent
import app.grandpa.GrandpaActor
import app.ui.HostFragment
import geom.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import time.StringUtils
import village.OpenVillage
import window.MainWindow
import yo.lib.mp.model.YoModel
import yo.activity.MainActivity
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LandscapeTouchControllerTest {
    @Test
    fun aSwipeOnTheViewScrollsTheMomentAndADoubleTapTakesItBackToLive() {
        // A model load an earlier test left running never finishes (the looper's queue is cleared
        // between tests), so it is started anew.
        if (!YoModel.loadTask.isFinished) YoModel.load()
        // The main activity holds a single fragment, the host of the GL view.
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get().supportFragmentManager.fragments.single() as HostFragment
        val view = host.glView!!
        // At most a minute of real time, however busy the machine.
        val end = System.currentTimeMillis() + 60_000
        // The moment controller appears only once the landscape has opened. Until then the main
        // looper is idled in 10 ms steps, with a short real sleep between them.
        while (!(view.scene.landscapeHolder.momentController != null) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
        val moment = view.scene.landscapeHolder.momentController!!.moment
        val down = SystemClock.uptimeMillis()
        // Every event of the swipe shares its down time and sits at y = 300, so only x changes.
        fun touch(action: Int, x: Float) = view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 300f, 0))
        // Down at 100, two moves and up at 200: a 100 px swipe to the right.
        touch(MotionEvent.ACTION_DOWN, 100f)
        touch(MotionEvent.ACTION_MOVE, 150f)
        touch(MotionEvent.ACTION_MOVE, 200f)
        touch(MotionEvent.ACTION_UP, 200f)
        assertFalse(moment.isLive)
        // A whole view's width is five hours.
        val shift = moment.localTimeMs() - StringUtils.toLocalMs(moment.realTime())
        // A 100 px swipe shifts the time by 5 h × 100 / width, with a second of tolerance. On a
        // 320 px wide view that is 5,625,000 ms, about 94 minutes.
        assertEquals(5 * 3_600_000f * 100 / view.width, shift.toFloat(), 1000f)
        // Two quick taps at one spot make the double tap.
        repeat(2) {
            touch(MotionEvent.ACTION_DOWN, 100f)
            touch(MotionEvent.ACTION_UP, 100f)
        }
        assertTrue(moment.isLive)
    }

    @Test
    fun twoFingersPinchTheViewLargerAndPanIt() {
        val village = OpenVillage()
        val view = village.landscape.view
        val down = SystemClock.uptimeMillis()
        // Two finger pointers with ids 0 and 1, reused for every event of the gesture.
        val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun touch(action: Int, pointers: Int, x: Float, top: Float, bottom: Float) {
            // Both fingers share x; top and bottom are their y values.
            val coords = arrayOf(top, bottom).map { MotionEvent.PointerCoords().apply { this.x = x; y = it; pressure = 1f; size = 1f } }
            village.glView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP carry, in these bits, the index of the finger
        // that changed; index 1 is the second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, 1, 160f, 150f, 350f)
        touch(MotionEvent.ACTION_POINTER_DOWN or second, 2, 160f, 150f, 350f)
        val scale = view.scale()
        // Each of the ten moves spreads the fingers 5 px further each way, so 200 px apart grows
        // to 300, a 1.5 times spread. The view's scale must grow by more than a fifth.
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, 2, 160f, 150f - 5 * i, 350f + 5 * i)
        assertTrue(view.scale() > scale * 1.2f)
        val x = village.landscape.x
        val y = village.landscape.y
        // The spread stays at 300 px while the midpoint moves 4 px right and 5 px down each step.
        // Five steps move it 20 and 25 px, and the landscape follows by exactly that.
        for (i in 1..5) touch(MotionEvent.ACTION_MOVE, 2, 160f + 4 * i, 100f + 5 * i, 400f + 5 * i)
        assertEquals(x + 20f, village.landscape.x, 0.01f)
        assertEquals(y + 25f, village.landscape.y, 0.01f)
        // The HUD laid out again gives the landscape the same size: the view stays as the fingers left it.
        (village.glView.appWindow as MainWindow).screen!!.apply { invalidate(); validate() }
        assertEquals(x + 20f, village.landscape.x, 0.01f)
        // The second finger lifts first, then the first, which ends the gesture.
        touch(MotionEvent.ACTION_POINTER_UP or second, 2, 180f, 125f, 425f)
        touch(MotionEvent.ACTION_UP, 1, 180f, 125f, 425f)
    }

    @Test
    fun aSwipeStartingOnTheDoorScrollsTheTimeAndATapOnGrandpaDressesHimInHisNextSkin() {
        val village = OpenVillage()
        // Grandpa in no scene: none of his, nor a sleigh ride the start set off, takes him before the door.
        OpenVillage.whenLoaded(village.arena.grandpa) { village.arena.grandpa.cancelScript() }
        OpenVillage.whenLoaded(village.arena.horse) { village.arena.horse.cancelScript() }
        val door = village.arena.door!!
        // The swipe starts at the middle of the door's hit rectangle, turned into screen
        // coordinates.
        val start = door.localToGlobal(Vec2(door.hitRect!!.x + door.hitRect!!.width / 2, door.hitRect!!.y + door.hitRect!!.height / 2))
        // The touch manager must hit the door itself there, so the swipe really starts on it.
        assertSame(door, village.glView.stage.getTouchManager().hitTest(start.x, start.y))
        val moment = village.holder.momentController!!.moment
        val down = SystemClock.uptimeMillis()
        village.touch(MotionEvent.ACTION_DOWN, start.x, start.y, down)
        // Moving 50 px right from the door scrolls the time instead of acting on the door.
        village.touch(MotionEvent.ACTION_MOVE, start.x + 50f, start.y, down)
        village.touch(MotionEvent.ACTION_UP, start.x + 50f, start.y, down)
        assertFalse(moment.isLive)

        // In the app's debug mode (on by default) a tap on a person dresses him in his next skin:
        // grandpa stands before the door.
        val grandpa = village.arena.grandpa
        // skinIndex is not visible to the test, so it is read by reflection.
        val skin = GrandpaActor::class.java.getDeclaredField("skinIndex").apply { isAccessible = true }
        OpenVillage.whenLoaded(grandpa) {
            grandpa.activateSpine()
            // He is placed at the door's x and 20 below its z, where the tap will find him.
            grandpa.worldX = door.worldX
            grandpa.worldZ = door.worldZ - 20f
        }
        // A second of frames, with no early stop, lets the placement take effect before the tap.
        village.runUntil(1, { false })
        village.tap(grandpa)
        assertEquals(1, skin.get(grandpa))
    }
}
