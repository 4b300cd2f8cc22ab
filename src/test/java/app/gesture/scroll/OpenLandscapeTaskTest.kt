/*
 * Runs OpenLandscapeTask against the holder of an opened village and checks both outcomes. Success
 * installs the landscape in the holder and the scene; a class that cannot be built leaves the
 * holder as it was. Landscapes.classNames is keyed by the id's last segment ("small" for
 * "com.test.small") and is set before each task starts.
 */
package app.gesture.scroll

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import village.OpenVillage
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OpenLandscapeTaskTest {
    /**
     * start() only sets the task going; idling the main looper in 10 ms steps runs its work until
     * it finishes.
     */
    private fun run(task: OpenLandscapeTask) {
        task.start()
        while (!task.isFinished) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
    }

    @Test
    fun opensALandscapeWhosePartsTickWithTheFramesWhileStartedAndPlaying() {
        Landscapes.classNames["small"] = TestLandscape::class.java.name
        // Once the app's start has opened its village and started the holder, the window stops it.
        val view = OpenVillage().glView
        val holder = view.scene.landscapeHolder
        holder.stop()
        val task = OpenLandscapeTask(holder, "com.test.small")
        run(task)
        assertTrue("${task.error}", task.isSuccess)
        val landscape = holder.landscape as TestLandscape
        assertSame(landscape, view.scene.landscape)
        assertEquals("com.test.small", landscape.info.id)
        assertSame(holder, landscape.parent)

        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        // Frames are counted only while the holder is started.
        assertEquals("not started", 0, landscape.leaf.frames)
        holder.start()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val frames = landscape.leaf.frames
        // A second of looper time must give 50 to 70 frames, about 60 a second.
        assertTrue("frames $frames", frames in 50..70)

        // Pausing the scene's counter stops frames though the holder stays started; resuming
        // brings them back.
        view.scene.pauseCounter.pause()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(frames, landscape.leaf.frames)
        view.scene.pauseCounter.resume()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertTrue(landscape.leaf.frames > frames)
    }

    @Test
    fun anIdWhoseClassIsNotBuiltFailsAndLeavesTheHolderAsItWas() {
        val holder = OpenVillage().holder
        val before = holder.landscape
        // The name points at no class, so building the landscape fails.
        Landscapes.classNames["missing"] = "org.example.MissingLandscape"
        val task = OpenLandscapeTask(holder, "org.example.missing")
        run(task)
        assertFalse(task.isSuccess)
        assertNotNull(task.error)
        assertSame(before, holder.landscape)
        assertFalse(before.isDisposed)
    }
}
