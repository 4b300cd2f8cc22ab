package village

import animal.AnimalTargetScript
import animal.GoToTargetActivity
import app.grandpa.GrandpaFishingScene
import app.grandpa.SingleAnimationScene
import app.horse.SleighScene
import app.scene.CatFishing
import app.scene.VillagerTask
import landscape.spine.SpineActor
import nav.DebugFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import time.TimeoutTimer
import kotlin.math.abs
import village.chicken.ChickenFlock
import village.map.VillageLevel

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
    fun theCatTheStartLetsOutComesOnStageAndGoesAboutItsLevel() {
        // It comes in from the side of the backyard, and walks and rests there, again and again.
        val (xs, animations) = watch(60, arena.cat)[0]
        assertTrue(xs.toString(), xs.size > 20 && animations.any { it.startsWith("walk/") })
        assertEquals(VillageLevel.LocationKind.BACKYARD, arena.cat.locationKind)
        // Its walks and rests end; its round goes on.
        village.runUntil(30, { false })
        assertTrue(generateSequence(arena.cat.script) { it.parent }.any { it is VillagerTask })
    }

    @Test
    fun whileGrandpaFishesTheCatComesByTheBenchAndSitsByHim() {
        OpenVillage.whenLoaded(arena.horse) { arena.horse.cancelScript() }
        OpenVillage.whenLoaded(arena.grandpa) { arena.grandpa.runScript2(GrandpaFishingScene().also { it.flags = 1 }) }
        village.runUntil(120, { arena.cat.script is CatFishing })
        assertTrue(arena.cat.script is CatFishing)
        assertEquals(VillageLevel.LocationKind.BENCH, arena.cat.locationKind)
        assertTrue(abs(arena.cat.worldX - arena.grandpa.worldX) < 200f)
    }

    @Test
    fun theCatSentToATargetOnAnotherLevelWalksOffAndComesBackOnThatLevel() {
        val bench = object : AnimalTargetScript(VillageLevel.LocationKind.BENCH) {
            init {
                setTargetX(0f)
            }

            override fun buildScript() = object : LandscapeScript("there") {}
        }
        OpenVillage.whenLoaded(arena.cat) {
            arena.cat.setLocationKind(VillageLevel.LocationKind.BACKYARD)
            arena.cat.runScript(GoToTargetActivity(bench))
        }
        village.runUntil(60, { arena.cat.locationKind == VillageLevel.LocationKind.BENCH })
        assertEquals(VillageLevel.LocationKind.BENCH, arena.cat.locationKind)
    }

    @Test
    fun theChickensShowAndHideNoMoreOnceTheVillageIsGone() {
        val timer = ChickenFlock::class.java.getDeclaredField("timer").apply { isAccessible = true }.get(arena.chickens) as TimeoutTimer
        assertTrue(timer.isRunning)
        village.controller.pause().stop().destroy()
        assertFalse(timer.isRunning)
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
