package app.gesture.scroll

import android.os.SystemClock
import android.view.MotionEvent
import app.ui.HostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import time.StringUtils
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
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get().supportFragmentManager.fragments.single() as HostFragment
        val view = host.glView!!
        // At most a minute of real time, however busy the machine.
        val end = System.currentTimeMillis() + 60_000
        while (!(view.scene.landscapeHolder.momentController != null) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
        val moment = view.scene.landscapeHolder.momentController!!.moment
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float) = view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, 300f, 0))
        touch(MotionEvent.ACTION_DOWN, 100f)
        touch(MotionEvent.ACTION_MOVE, 150f)
        touch(MotionEvent.ACTION_MOVE, 200f)
        touch(MotionEvent.ACTION_UP, 200f)
        assertFalse(moment.isLive)
        // A whole view's width is five hours.
        val shift = moment.localTimeMs() - StringUtils.toLocalMs(moment.realTime())
        assertEquals(5 * 3_600_000f * 100 / view.width, shift.toFloat(), 1000f)
        repeat(2) {
            touch(MotionEvent.ACTION_DOWN, 100f)
            touch(MotionEvent.ACTION_UP, 100f)
        }
        assertTrue(moment.isLive)
    }
}
