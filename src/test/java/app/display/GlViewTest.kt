/*
 * Starts the real main activity under Robolectric and reaches the GL view through its single
 * HostFragment. The tests check that the stage's frames follow the looper clock and the activity's
 * pause, and that Stage.current stays with the newest window.
 */
package app.display

import app.ui.HostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import yo.activity.MainActivity
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GlViewTest {
    @Test
    fun stageTicksItsChildrenAsTheClockRunsAndStopsWhenPaused() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val host = controller.get().supportFragmentManager.fragments.single() as HostFragment
        val view = host.glView!!
        var ticked = 0L
        view.stage.addChild(object : DisplayObject() {
            override fun frameUpdate(dt: Long) {
                ticked += dt
            }
        })
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // A second, give or take the frame (16 ms) it starts or ends in.
        assertTrue("ticked $ticked ms", ticked in 950..1016)
        // Once paused, the activity must stop frameUpdate calls, so another looper second adds
        // nothing.
        controller.pause()
        val paused = ticked
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(paused, ticked)
    }

    @Test
    fun anOlderWindowClosedAfterANewerOpenedLeavesTheNewerStageCurrent() {
        val older = Robolectric.buildActivity(MainActivity::class.java).setup()
        val newer = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Destroying the older window after the newer one was set up must leave Stage.current on
        // the newer stage.
        older.pause().stop().destroy()
        assertSame((newer.get().supportFragmentManager.fragments.single() as HostFragment).glView!!.stage, Stage.current())
    }
}
