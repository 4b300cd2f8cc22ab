/*
 * Runs animation pieces on Robolectric's paused main looper, where idleMainLooper moves the clock
 * by exact milliseconds, so positions can be checked against linear interpolation. stage() builds
 * an anonymous Stage over a fresh Renderer and GlThreadController.
 */
package animation

import app.lighting.LampGlow
import geom.Rectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.core.thread.GlThreadController
import rs.lib.mp.pixi.DobSlideController
import rs.lib.mp.pixi.ImageDisplayObject
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnimationTest {
    /**
     * Runs the main looper's queued work while moving its clock forward by ms.
     */
    private fun advance(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun stage() = object : Stage(Renderer("test", GlThreadController())) {}

    @Test
    fun floatAnimationReachesItsTargetOnTheLooperClockAndEndsOnceUnlessCancelled() {
        var value = 10f
        var ends = 0
        val anim = FloatAnimation({ value }, { value = it })
        anim.setDuration(100)
        anim.setTo(30f)
        anim.addListener(object : AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                ends++
            }
        })
        anim.start()
        advance(48)
        // After 48 of 100 ms on a run from 10 to 30: 10 + 20 × 0.48 = 19.6.
        assertEquals(10f + 20f * 48 / 100, value, 0.01f)
        assertTrue(anim.isRunning())
        advance(100)
        // Running past the end lands exactly on the target and fires the end listener once.
        assertEquals(30f, value)
        assertEquals(1, ends)
        assertFalse(anim.isRunning())

        anim.setTo(0f)
        anim.start()
        advance(32)
        anim.cancel()
        advance(200)
        // The second run goes from 30 toward 0; after 32 ms it is at 30 − 30 × 0.32 = 20.4, and
        // the cancel freezes it there through the next 200 ms.
        assertEquals(30f - 30f * 32 / 100, value, 0.01f)
        // A cancelled run fires no end, so the count stays at 1.
        assertEquals(1, ends)
    }

    @Test
    fun slideControllerSlidesInFromTheLeftEdgeOverItsDurationThenReportsTheEnd() {
        val dob = ImageDisplayObject(null)
        dob.setSize(50f, 40f)
        dob.setPosition(100f, 200f)
        stage().addChild(dob)
        val slider = DobSlideController(dob)
        slider.box = Rectangle(0f, 0f, 800f, 600f)
        slider.setSide(1)
        var finishes = 0
        slider.getOnFinish().add { finishes++ }

        slider.slide()
        // Sliding starts at x = -150, 250 px left of the resting x of 100.
        assertEquals(-150f, dob.x)
        assertTrue(slider.isSliding())
        advance(80)
        // Linear over 150 ms: after 80 ms, -150 + 250 × 80 / 150 ≈ -16.7.
        assertEquals(-150f + 250f * 80 / 150, dob.x, 0.01f)
        assertEquals(0, finishes)
        advance(80)
        // At 160 ms the duration has passed, so x snaps to its resting 100 and y never moved.
        assertEquals(100f, dob.x)
        assertEquals(200f, dob.y)
        assertEquals(1, finishes)
        assertFalse(slider.isSliding())
    }

    @Test
    fun lampIsLitByTheCosineOfItsAngleOnlyWhileTheBeamFacesForward() {
        stage()
        val lamp = ImageDisplayObject(null)
        val glow = LampGlow(lamp, ImageDisplayObject(null))
        glow.setRotationSpeed(10f)
        // Each angle is set and applied by one tick; colour-transform entries 0 and 4 must hold 1
        // − brightness and brightness, and 170° gives 0.
        for ((angle, brightness) in listOf(50f to 0.5f, 170f to 0f, 290f to 0.5f, 355f to 1f)) {
            glow.setAngle(angle)
            glow.tick(20)
            val ct = lamp.colorTransform!!
            assertEquals(1f - brightness, ct[0], 0.001f)
            assertEquals(brightness, ct[4], 0.001f)
        }
    }
}
