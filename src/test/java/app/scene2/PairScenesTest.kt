/*
 * Robolectric tests of DualActorScript pairs and of CatPlayGrandma in a freshly opened village
 * arena. Each side runs a Waiting script: a 60 s wait that keeps its own queue idle, and an
 * onEnter that records "own" and advances. Noting records "pair" whenever the pair thinks for a
 * side and makes it wait a second, so the recorded thoughts show which sides the pair took over.
 * The start mode decides whose queue the pair takes over when it starts.
 */
package app.scene2

import app.landscape.grandma.GrandmaBaseScript
import app.scene.CatBase
import landscape.spine.SpineActor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import village.LandscapeScript
import village.OpenVillage
import village.OpenVillage.Companion.idle
import village.OpenVillage.Companion.whenLoaded
import village.VillageArena
import village.map.VillageLevel

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PairScenesTest {
    /**
     * Set anew before each test, so the scripts and actors of one test never meet another's.
     */
    private lateinit var arena: VillageArena

    @Before
    fun openVillage() {
        arena = OpenVillage().arena
    }

    /** Waits long, until its pair takes over; when it thinks for itself again, it is done. */
    private class Waiting : LandscapeScript("waiting") {
        /**
         * Each think in order: "own" from the script itself, "pair" from the pair.
         */
        val thoughts = ArrayList<String>()

        override fun onStart() {
            // 60 s is far longer than the 100 ms the tests idle, so on its own the script does
            // nothing.
            addWait(60000)
        }

        override fun onEnter() {
            thoughts.add("own")
            advanceScript()
        }
    }

    /** A pair that notes each think of its sides and has them wait a second after it. */
    private class Noting(a: LandscapeScript, b: LandscapeScript, mode: StartMode) : DualActorScript(a, b, mode) {
        override fun thinkA(script: LandscapeScript) = note(script)

        override fun thinkB(script: LandscapeScript) = note(script)

        /**
         * The cast means only Waiting scripts may be paired here.
         */
        private fun note(script: LandscapeScript) {
            (script as Waiting).thoughts.add("pair")
            // The side's next think comes a second later, after the test's idling.
            script.addWait(1000)
        }
    }

    /**
     * Makes two grandpa actors at worldZ 1000, starts each side's script once its actor loads,
     * starts the pair, and idles 100 ms before returning the scripts.
     */
    private fun startModeRun(mode: DualActorScript.StartMode): List<Waiting> {
        val scripts = List(2) { Waiting() }
        scripts.forEach { script ->
            val actor = SpineActor(arena.view)
            actor.assetName = "grandpa"
            actor.assetFolder = "grandpa"
            actor.assetNames = arrayOf("grandpa.skel")
            actor.worldZ = 1000f
            arena.actorContainer.addChild(actor)
            whenLoaded(actor) { actor.runScript(script) }
        }
        Noting(scripts[0], scripts[1], mode).start()
        idle(100)
        return scripts
    }

    @Test
    fun theStartModeSaysWhoseQueueThePairTakesOverAtOnce() {
        // BOTH: both sides drop what they were doing and think in the pair at once; A: side A does,
        // side B goes on waiting; NONE: neither does.
        assertEquals(listOf(listOf("pair"), listOf("pair")), startModeRun(DualActorScript.StartMode.BOTH).map { it.thoughts })
        assertEquals(listOf(listOf("pair"), emptyList<String>()), startModeRun(DualActorScript.StartMode.A).map { it.thoughts })
        assertEquals(listOf(emptyList<String>(), emptyList<String>()), startModeRun(DualActorScript.StartMode.NONE).map { it.thoughts })
    }

    @Test
    fun aSideThatThePairDisposesIsDoneWhileItsPartnerGoesOn() {
        // As the knitting's and the snowball's last stage dispose a side's script.
        val scripts = startModeRun(DualActorScript.StartMode.BOTH)
        // Disposing side A, as a pair's last stage does.
        scripts[0].dispose()
        idle(100)
        // A ends; B, still in the pair, does not.
        assertTrue(scripts[0].isFinished && !scripts[1].isFinished)
    }

    @Test
    fun grandmaAndTheCatPlayInStepUntilBothLeaveThePlay() {
        // Like Waiting: a long wait, then finishes on its first think of its own.
        val grandmaScript = object : GrandmaBaseScript("waiting") {
            override fun onStart() = addWait(60000)

            override fun onEnter() = advanceScript()
        }
        val catScript = object : CatBase() {
            override fun onStart() = addWait(60000)

            override fun onEnter() = advanceScript()
        }
        whenLoaded(arena.grandma) {
            arena.grandma.spawn()
            arena.grandma.runScript(grandmaScript)
        }
        whenLoaded(arena.cat) {
            arena.cat.activateSpine()
            // The cat starts at a tree.
            arena.cat.setLocationKind(VillageLevel.LocationKind.TREE)
            arena.cat.runScript(catScript)
        }
        val play = CatPlayGrandma(arena.grandma, arena.cat)
        play.start()
        idle(100)
        // Both start at once, each on the other's side of the play.
        assertEquals("cat/bow/start", arena.grandma.animationNames[0])
        // Each plays the other's name: grandma's track 0 holds "cat/bow/start" and the cat's
        // "grandma/bow/start".
        assertEquals("grandma/bow/start", arena.cat.animationNames[0])
        idle(1000)
        // They go on in step: each stage starts for both at the same time.
        assertEquals(arena.grandma.animationNames[0].substringAfter("cat/bow/"), arena.cat.animationNames[0].substringAfter("grandma/bow/"))
        // Idles up to 600 × 100 ms = 60 s, stopping as soon as both scripts finish.
        repeat(600) { if (!(grandmaScript.isFinished && catScript.isFinished)) idle(100) }
        // At the end both leave the play (the cat may run off with grandma's knitting) and go on
        // on their own, here to finish.
        assertTrue(grandmaScript.isFinished && catScript.isFinished)
        // Both scripts are left with no current step.
        assertTrue(grandmaScript.currentFunc == null && catScript.currentFunc == null)
    }
}
