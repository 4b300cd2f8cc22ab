/*
 * Loads a shipped Spine zip through SpineLoadTask on a test Renderer. It then steps the resulting
 * object frame by frame to check that the animation advances only while isPlaying is set and that
 * the 0.5 s animation completes exactly once.
 */
package rs.lib.mp.spine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.core.thread.GlThreadController
import rs.lib.mp.pixi.Renderer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SpineObjectTest {
    @Test
    fun loadsAShippedZipAndPlaysAnAnimationToItsEnd() {
        val renderer = Renderer("test", GlThreadController())
        val task = SpineLoadTask(renderer, 0L, "landscape/village/grandpa.zip", "grandpa", arrayOf("grandpa.skel", "fisherman.skel"))
        task.start()
        while (!task.isFinished) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        assertTrue("${task.error}", task.isSuccess)
        val obj = checkNotNull(task.obj)
        assertTrue(obj.texture!!.isValid)
        assertEquals("grandpa.skel", obj.skelHash)

        // "walk/start" lasts 0.5 s and moves the body bone 5 to the right.
        var completions = 0
        obj.setAnimation(0, "walk/start", false).runOnComplete { completions++ }
        // This first step comes while the object is stopped, so nothing advances.
        obj.frameUpdate(300)
        assertEquals("a stopped object stays put", 0f, obj.getBonePosition("body").x, 0f)
        obj.isPlaying = true
        // 300 of 500 ms is 60%, so the bone sits at 3 of its 5.
        obj.frameUpdate(300)
        assertEquals(0, completions)
        assertEquals(3f, obj.getBonePosition("body").x, 1e-3f)
        // 600 ms passes the 500 ms end, so the entry completes once and the bone holds at its
        // final 5.
        obj.frameUpdate(300)
        assertEquals(1, completions)
        assertEquals(5f, obj.getBonePosition("body").x, 1e-3f)
    }
}
