package village

import landscape.spine.SpineActor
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
}
