/*
 * Runs a SpineActor end to end inside a landscape. First the app's village is opened and started,
 * then a test landscape with its own ActorView takes its place. The actor joins that view's
 * content container before it loads. loadAsync delivers its callbacks through the main looper, so
 * the test idles the looper until both have fired. The test then runs an activity script and
 * checks that the actor clears its script and its activity name once the script finishes.
 */
package landscape.spine

import app.gesture.scroll.ActorView
import app.gesture.scroll.Landscape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.gl.actor.ActorScript
import village.OpenVillage
import yo.lib.mp.model.landscape.LandscapeInfo
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SpineActorTest {
    /**
     * A minimal landscape whose doInit builds the ActorView the actor is added to, with a focal
     * length and depth range set before anything is placed in it.
     */
    private class VillageFolder : Landscape() {
        override fun doInit() {
            view = ActorView(this).apply {
                setFocalLength(1200f)
                setDepthRange(15f, 2f)
            }
        }
    }

    /** Plays the start of a walk and finishes when it completes. */
    private class WalkStart(private val spineActor: SpineActor) : ActorScript(spineActor) {
        override fun doStart() {
            // The loop flag is false, so the entry completes once, and finish() in that callback
            // ends the script.
            spineActor.spine.setAnimation(0, "walk/start", false).runOnComplete { finish() }
        }
    }

    @Test
    fun loadsThroughSpineLoadTaskPlaysAnActivityAndReportsItsEnd() {
        // The app's own landscape first, as the start opens it; then this one in its place.
        val holder = OpenVillage().holder
        val landscape = VillageFolder()
        // init gets its LandscapeInfo and a context from the holder before open is called.
        landscape.init(LandscapeInfo("com.test.village"), holder.createContext())
        holder.open(landscape)
        holder.start()
        val actor = SpineActor(landscape.view)
        actor.assetName = "grandpa"
        actor.assetFolder = "grandpa"
        actor.assetNames = arrayOf("grandpa.skel")
        landscape.view.content.getContainer().addChild(actor)
        var loaded = false
        var secondSawItsSkeleton: Boolean? = null
        actor.loadAsync { loaded = true }
        // A second request while the first loads is answered with the skeleton in place.
        actor.loadAsync { secondSawItsSkeleton = actor.spine.isLoaded }
        // Idles in 10 ms steps until both callbacks have run. The loop has no limit, so a load
        // that never finishes hangs the test.
        while (!loaded || secondSawItsSkeleton == null) ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        assertTrue(actor.isLoaded && secondSawItsSkeleton == true)

        val script = WalkStart(actor)
        // runActivityScript records "walk" as goingActivity as soon as it is called.
        actor.runActivityScript("walk", script)
        assertEquals("walk", actor.goingActivity)
        // Five seconds of looper time is long enough for the "walk/start" entry to complete and
        // finish the script.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertTrue(script.isFinished)
        assertNull(actor.script)
        assertNull(actor.goingActivity)
    }
}
