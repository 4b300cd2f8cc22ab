/*
 * Tests LandscapeActor against an empty landscape opened in a fresh holder. It covers how world x
 * and z project onto screen position, scale and depth order, how an actor ticks its script and
 * sub-scripts each frame, and how the landscape's play state reaches the actor. PlayActor records
 * each play change. CountingScript sums the milliseconds it is ticked and the child scripts that
 * finish, so the tests can assert on both.
 */
package yo.lib.mp.gl.landscape.actor

import app.gesture.scroll.ActorView
import app.gesture.scroll.Landscape
import app.gesture.scroll.LandscapeHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.thread.GlThreadController
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import yo.lib.mp.model.landscape.LandscapeInfo

@RunWith(RobolectricTestRunner::class)
class LandscapeActorTest {
    private class EmptyLandscape : Landscape() {
        override fun doInit() {
            // Focal length 1200, so an actor at world z 1200 comes out at scale 1.
            view = ActorView(this).apply {
                setFocalLength(1200f)
                setDepthRange(15f, 2f)
            }
        }
    }

    private class PlayActor(view: ActorView) : LandscapeActor(view, DisplayObject()) {
        val plays = ArrayList<Boolean>()

        override fun doPlayChange(z: Boolean) {
            plays.add(z)
        }
    }

    private class CountingScript : ActorScript(null) {
        var ticked = 0L
        val childFinishes = ArrayList<ActorScript>()

        /**
         * dt is summed first; calling super keeps sub-scripts ticking.
         */
        override fun doTick(dt: Long) {
            ticked += dt
            super.doTick(dt)
        }

        override fun doChildFinish(script: ActorScript) {
            childFinishes.add(script)
        }
    }

    /**
     * Created per test instance, so each test gets its own holder and opened landscape.
     */
    private val holder = LandscapeHolder(Renderer("test", GlThreadController()))
    private val landscape = EmptyLandscape().also {
        it.init(LandscapeInfo("com.test.empty"), holder.createContext())
        holder.open(it)
    }

    @Test
    fun theWorldIsProjectedByDepthAndActorsKeepTheirDepthOrder() {
        val view = landscape.view
        val near = LandscapeActor(view, DisplayObject())
        near.zOrderUpdateEnabled = true
        landscape.addChild(near)
        near.worldX = 300f
        near.worldZ = 1200f
        // Scale is focal length over z: 1200 / 1200 = 1, so x stays 300.
        assertEquals(listOf(300f, 1f, 15f), listOf(near.x, near.content.scaleY, near.distanceMeters))
        near.direction = 1
        // Direction 1 mirrors the content, giving scale x -1.
        assertEquals(-1f, near.content.scaleX)

        val far = LandscapeActor(view, DisplayObject())
        far.zOrderUpdateEnabled = true
        landscape.addChild(far)
        far.worldX = 300f
        far.worldZ = 2400f
        // At z 2400 the scale halves to 0.5, and x becomes 300 × 0.5 = 150.
        assertEquals(listOf(150f, 0.5f), listOf(far.x, far.content.scaleY))
        // The farther actor comes first among the children, so it is drawn behind; moving it to z
        // 600 puts it after the near one.
        assertEquals(listOf(far, near), landscape.children.filter { it is LandscapeActor })
        far.worldZ = 600f
        assertEquals(listOf(near, far), landscape.children.filter { it is LandscapeActor })
    }

    @Test
    fun actorsRunTheirScriptWithTheFramesAndPlayAsTheLandscapePlays() {
        val actor = PlayActor(landscape.view)
        landscape.addChild(actor)
        val script = CountingScript()
        var finished: ActorScript? = null
        actor.runScript(script) { finished = it }
        assertSame(actor, script.actor)
        actor.frameUpdate(16)
        actor.frameUpdate(20)
        // 16 + 20 = 36 ms.
        assertEquals(36L, script.ticked)

        val child = CountingScript()
        script.startSubScript(child)
        actor.frameUpdate(10)
        // The child ticks through its parent for the 10 ms frame, which also brings the parent to
        // 46.
        assertEquals(10L, child.ticked)
        child.finish()
        assertEquals(listOf<ActorScript>(child), script.childFinishes)

        script.finish()
        assertSame(script, finished)
        // finish calls the callback at once, but the actor keeps the script until the next frame
        // clears it; that frame no longer ticks it, so the total stays 46.
        assertSame(script, actor.script)
        actor.frameUpdate(16)
        assertNull(actor.script)
        assertEquals(46L, script.ticked)

        landscape.setPlay(false)
        assertFalse(actor.isPlay)
        landscape.setPlay(true)
        // Exactly two changes are recorded: off, then on.
        assertEquals(listOf(false, true), actor.plays)
        // A freshly made actor reports play as true.
        assertTrue(PlayActor(landscape.view).isPlay)
    }
}
