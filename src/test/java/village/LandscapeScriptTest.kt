/*
 * Checks two things about landscape scripts, with the main looper's clock driving them. First, a
 * script's queued commands (animation, wait, sub-script, callbacks) run in order as the frames
 * pass, and onEnter runs whenever the queue is empty. Second, an actor's current script is the
 * innermost one that is running. Each test builds its scripts as small subclasses and runs them on
 * a loaded grandpa skeleton actor. It advances the clock with idle and asserts on a shared log and
 * on the actor's script between steps.
 */
package village

import actor.command.ExitCommand
import events.EventBus
import landscape.spine.SpineActor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.gl.actor.ActorScript
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LandscapeScriptTest {
    /** A sub-script: one entry in the log, then it is done. */
    private class Errand(private val log: MutableList<String>) : LandscapeScript("errand") {
        /**
         * Queued when the sub-script starts, so the entry reaches the parent's log only when the
         * parent's queue gets to this errand.
         */
        override fun onStart() {
            addCallback { log.add("errand") }
        }

        /**
         * Reached once the callback has run; advancing with nothing left ends the errand, and the
         * parent's queue moves on to its next command.
         */
        override fun onEnter() {
            advanceScript()
        }
    }

    /** Walks off, waits, runs an errand, and when its queue runs empty thinks once: a last word, then it leaves. */
    private class Chores : LandscapeScript("chores") {
        val log = ArrayList<String>()
        var thoughts = 0

        override fun onStart() {
            addPlayAnimation("walk/start")
            // Runs only after the walk animation has played out, which the test sees between 300
            // and 700 ms after the start.
            addCallback { log.add("walked " + it.spine.animationNames[0]) }
            // Half a second of clock after the walk, so the errand and the 'waited' entry only
            // come in the last idle step.
            addWait(500)
            add(Errand(log))
            addCallback { log.add("waited") }
        }

        /**
         * Called when the queue runs empty; the exit command it queues ends the script, so the
         * test expects exactly one thought and one exit.
         */
        override fun onEnter() {
            thoughts++
            addCallback { log.add("thought") }
            addCommand(ExitCommand())
        }
    }

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun runsItsCommandsInOrderWithTheFramesAndThinksWhenTheQueueRunsEmpty() {
        val landscape = OpenVillage().landscape
        val events = ArrayList<String>()
        val listener = object : EventBus.EventListener {
            override fun onEvent(event: Any?) {
                // The village's own actors come and go too: only this test's scripts are noted.
                val id = (event as EventBus.Event).sender?.scriptId
                if (id == "chores" || id == "errand") events.add(event.type + " " + id)
            }
        }
        // Subscribing before the script starts catches its 'appear', which the test expects at
        // once, straight from runScript.
        landscape.arena.effects.subscribe("appear", listener)
        landscape.arena.effects.subscribe("disappear", listener)

        val actor = SpineActor(landscape.view)
        actor.assetName = "grandpa"
        actor.assetFolder = "grandpa"
        actor.assetNames = arrayOf("grandpa.skel")
        actor.worldZ = 1000f
        landscape.arena.actorContainer.addChild(actor)
        var loaded = false
        actor.loadAsync { loaded = true }
        // Polls the clock in 10 ms steps until the asset load calls back, with no time limit.
        while (!loaded) idle(10)
        var exits = 0
        actor.onExit.add { exits++ }

        val script = Chores()
        actor.runScript(script)
        assertEquals(listOf("appear chores"), events)
        // 300 ms in, the walk animation is still playing, so nothing is logged yet.
        idle(300)
        assertEquals(emptyList<String>(), script.log)
        idle(400)
        assertEquals(listOf("walked walk/start"), script.log)
        assertEquals(0, script.thoughts)
        // The last second covers the 500 ms wait, the errand and the final thought; the errand
        // sends 'appear' but only the chores send 'disappear'.
        idle(1000)
        assertEquals(listOf("walked walk/start", "errand", "waited", "thought"), script.log)
        assertEquals(1, script.thoughts)
        assertTrue(script.isFinished)
        assertEquals(listOf("appear chores", "appear errand", "disappear chores"), events)
        assertEquals(1, exits)
    }

    /** Waits [ms], then is done. */
    private class Walk(private val ms: Long) : LandscapeScript("walk") {
        /**
         * onStart queues only the wait, and onEnter, reached once the wait has elapsed, ends the
         * walk.
         */
        override fun onStart() = addWait(ms)

        override fun onEnter() = advanceScript()
    }

    @Test
    fun theActorsScriptIsTheInnermostOneRunningAndAJoinWaitsForTheJoinedOneToEnd() {
        val actor = OpenVillage().grandpaSkeletonActor()
        var go = false
        val walk = Walk(500)
        // Stays running until go turns true, which the test sets only after the walk has finished.
        val wait = ActorScript.Wait { go }
        val join = ActorScript.Join(walk)
        val chores = object : LandscapeScript("chores") {
            override fun onStart() {
                add(walk)
                add(wait)
                add(join)
            }

            override fun onEnter() = advanceScript()
        }
        actor.runScript(chores)
        idle(100)
        // While the walk runs it is the actor's script; then the chores are again, as a script
        // that only waits leaves them the actor's.
        assertSame(walk, actor.script)
        // 600 ms in total: the 500 ms walk is over and the wait now holds the chores.
        idle(500)
        assertTrue(walk.isFinished && wait.isRunning)
        assertSame(chores, actor.script)
        // The join of the walk, which is over, ends at once.
        go = true
        // The join then ends at once, the chores' queue is empty, and their onEnter advances and
        // finishes them.
        idle(100)
        assertTrue(join.isFinished && chores.isFinished)
    }
}
