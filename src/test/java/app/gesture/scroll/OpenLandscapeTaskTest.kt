package app.gesture.scroll

import app.display.GlView
import app.ui.HostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import yo.activity.MainActivity
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OpenLandscapeTaskTest {
    private fun glView(): GlView {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val host = controller.get().supportFragmentManager.fragments.single() as HostFragment
        return host.glView!!
    }

    private fun run(task: OpenLandscapeTask) {
        task.start()
        while (!task.isFinished) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
    }

    @Test
    fun opensALandscapeWhosePartsTickWithTheFramesWhileStartedAndPlaying() {
        Landscapes.classNames["small"] = TestLandscape::class.java.name
        val view = glView()
        val holder = view.scene.landscapeHolder
        val task = OpenLandscapeTask(holder, "com.test.small")
        run(task)
        assertTrue("${task.error}", task.isSuccess)
        val landscape = holder.landscape as TestLandscape
        assertSame(landscape, view.scene.landscape)
        assertEquals("com.test.small", landscape.info.id)
        assertSame(holder, landscape.parent)

        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals("not started", 0, landscape.leaf.frames)
        holder.start()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val frames = landscape.leaf.frames
        assertTrue("frames $frames", frames in 50..70)

        view.scene.pauseCounter.pause()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(frames, landscape.leaf.frames)
        view.scene.pauseCounter.resume()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(landscape.leaf.frames > frames)
    }

    @Test
    fun anIdWhoseClassIsNotBuiltFailsAndLeavesTheHolderAsItWas() {
        val holder = glView().scene.landscapeHolder
        val before = holder.landscape
        Landscapes.classNames["missing"] = "org.example.MissingLandscape"
        val task = OpenLandscapeTask(holder, "org.example.missing")
        run(task)
        assertFalse(task.isSuccess)
        assertNotNull(task.error)
        assertSame(before, holder.landscape)
        assertEquals("", holder.landscape.info.id)
    }
}
