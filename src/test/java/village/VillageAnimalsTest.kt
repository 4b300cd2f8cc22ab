package village

import app.grandpa.SingleAnimationScene
import app.horse.SleighScene
import landscape.spine.SpineActor
import nav.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VillageAnimalsTest {
    private val village = OpenVillage()
    private val arena get() = village.arena

    @After
    fun normalTime() {
        DebugFlags.timeScale = 1f
    }

    /**
     * The x's each of [actors] stood at, each tenth of a second, with the animations it played:
     * for [seconds], or until each has walked some way.
     */
    private fun watch(seconds: Int, vararg actors: SpineActor): List<Pair<Set<Float>, Set<String>>> {
        val seen = actors.map { HashSet<Float>() to HashSet<String>() }
        village.runUntil(seconds, { seen.all { it.first.size > 20 } }) {
            actors.forEachIndexed { i, it -> seen[i].first.add(it.worldX); if (it.isLoaded) seen[i].second.add(it.animationNames[0]) }
        }
        return seen
    }

    @Test
    fun theCowAndTheHorseTheStartLetOutGoAboutThePasture() {
        // The cow comes out at once, the horse at once or after its idle time (up to four minutes).
        val (cow, horse) = watch(300, arena.cow, arena.horse)
        // Each goes its own way about the village, walking.
        assertTrue(cow.toString(), cow.first.size > 20 && cow.second.any { it.startsWith("walk/") })
        assertTrue(horse.toString(), horse.first.size > 20 && horse.second.any { it.startsWith("walk/") || it.startsWith("run/") || it.startsWith("pasture/") })
    }

    @Test
    fun theTractorTheArenaLetsOutDrivesAcrossTheBackyardWhileTheHorseIsBusy() {
        // The start made it and set it waiting for its turn, up to eight minutes of the village's
        // time: here a hundred times faster. It goes out while the horse is busy.
        val tractor = arena.tractor
        assertTrue(tractor.parent === arena.actorContainer && tractor.script?.isRunning == true)
        DebugFlags.timeScale = 100f
        OpenVillage.whenLoaded(arena.horse) {
            arena.horse.runScript(object : LandscapeScript("busy") {
                override fun onStart() = addWait(600000)
            })
        }
        tractor.start()
        val (xs, animations) = watch(20, tractor)[0]
        // It came in from off the view on one side and drove off on the other, back and forth.
        assertTrue(xs.toString(), xs.any { it < -1000f } && xs.any { it > 1000f })
        // It drove with its own clips (none while it waited off the view for its turn).
        assertTrue(animations.toString(), animations.any { it.startsWith("default") } && animations.all { it.isEmpty() || it.startsWith("default") })
    }

    @Test
    fun aSleighRideTakesGrandpaAlongAndLetsHimGoWhenItEnds() {
        val ride = SleighScene(4)
        OpenVillage.whenLoaded(arena.grandpa)
        OpenVillage.whenLoaded(arena.horse) { arena.horse.startSeasonScript(ride) {} }
        village.runUntil(30, { arena.grandpa.script is SingleAnimationScene })
        OpenVillage.idle(100)
        assertEquals("sleigh/idle", arena.grandpa.animationNames[0])
        ride.finish()
        OpenVillage.idle(100)
        assertTrue(arena.grandpa.script !is SingleAnimationScene)
    }
}
