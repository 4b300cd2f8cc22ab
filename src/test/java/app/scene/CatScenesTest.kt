/*
 * One Robolectric test, at SDK 35, of the cat drinking from the milk bowl in the opened village.
 * It attaches the bowl, runs the CatDrinkMilk script on the cat, then runs frames until the script
 * ends, checking the lock, position, animations and bowl state along the way.
 */
package app.scene

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import village.MilkBowlPart
import village.OpenVillage
import village.OpenVillage.Companion.idle
import village.OpenVillage.Companion.whenLoaded
import village.VillageLandscape

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CatScenesTest {
    @Test
    fun theCatDrinksTheBowlEmptyAsTheFramesRunThenLetsItGo() {
        val village = OpenVillage()
        val arena = village.arena
        val bowl = arena.milkBowl
        bowl.ensureBowl()
        // Polls in 10 ms steps until the bowl is attached; the script needs it in place.
        while (!bowl.isAttached) idle(10)
        val cat = arena.cat
        whenLoaded(cat)

        val script = CatDrinkMilk()
        // Done before runScript, as the script plays the cat's animations.
        cat.activateSpine()
        cat.runScript(script)
        // It holds the bowl and stands at it.
        assertTrue(bowl.locked)
        // Within 0.001 of shedX + bowlOffset.
        assertEquals(VillageLandscape.shedX + MilkBowlPart.bowlOffset, cat.worldZ, 1e-3f)
        idle(200)
        // The start animation leads track 0 after 200 ms.
        assertEquals("scene/drink_milk/start", cat.animationNames[0])
        // Then it laps, loop after loop (each drawn at random among three), and the bowl empties.
        val loops = HashSet<String>()
        // runUntil is given 300 and the end condition; the block records the cat's first animation
        // name each time it runs.
        village.runUntil(300, { script.isFinished }) { loops.add(cat.animationNames[0]) }
        assertTrue(loops.toString(), script.isFinished && loops.any { it.startsWith("scene/drink_milk/loop") })
        // Fullness must be exactly 0.
        assertEquals(0f, bowl.fullness, 0f)
        assertTrue(!bowl.locked && cat.lastMilkMillis > 0)
        // The bowl shows the last frame of its emptying.
        assertEquals(1f, bowl.loadBowl().spine.state.getCurrent(0)!!.trackTime, 1e-3f)
    }
}
