/*
 * Opens the village with the process time zone set to UTC and checks its display tree, weather,
 * sky effects, season tracks and shots. Each test builds its own OpenVillage. named looks a child
 * up by name in the landscape, then among the actors, and fails if neither holds it. The default
 * time zone is saved when each test instance is made and put back after each test.
 */
package village

import app.gesture.scroll.Landscape
import app.weather.lightning.LighteningSprite
import core.GlobalFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObjectContainer
import village.OpenVillage.Companion.idle
import yo.lib.mp.model.landscape.LandscapeInfo
import java.util.TimeZone

/**
 * The village as the app opens it: its art, the weather the window holds, its sky, shots and
 * tracks. The moment's clock (package time) runs with the looper's once instrumented: a winter's
 * night, when grandpa stays in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["time"])
class VillageLandscapeTest {
    // The looper's clock starts at the epoch: midnight in UTC.
    private val zone = TimeZone.getDefault().also { TimeZone.setDefault(TimeZone.getTimeZone("UTC")) }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun OpenVillage.named(name: String): DisplayObjectContainer =
        checkNotNull(landscape.getChildByName(name) ?: arena.actorContainer.getChildByName(name))

    @Test
    fun theSeasonsArtHoldsWhatThePartsLookUp() {
        val village = OpenVillage()
        val landscape = village.landscape
        val children = landscape.children
        // The sky first, the flyers under the ground, the props among the actors.
        assertSame(landscape.view.sky, children[0])
        assertTrue(children.indexOf(village.named("balloons")) < children.indexOf(village.named("ground")))
        assertTrue(children.indexOf(village.named("birds")) < children.indexOf(village.named("ground")))
        assertEquals(2, village.named("ground").children.size)
        assertEquals(4, village.named("house").children.size)
        // These three sit among the actors rather than directly in the landscape.
        assertTrue(listOf("house", "garland_mc", "fence").all { village.named(it).parent === village.arena.actorContainer })
        assertEquals(4, village.named("garland_mc").children.size)
        // Dry: no rain shows.
        assertFalse(village.named("weather").isVisible)
    }

    @Test
    fun aThunderstormOnTheWindowRainsFlashesAndSendsTheVillagersIn() {
        val village = OpenVillage()
        val weather = village.glView.model.momentModel.weather
        val context = village.landscape.context
        try {
            // Only the window's weather is set; 100 ms of clock lets it reach the landscape's
            // context.
            weather.wind = 12f
            weather.rain = 0.8f
            weather.thunderstorm = true
            idle(100)
            assertEquals(12f, context.windSpeed)
            assertTrue(context.isThunderstorm)
            assertTrue(village.named("weather").isVisible)
            assertTrue(village.arena.effects.isActive("rain"))
            // The clouds drift in the sky, bolts flash in it.
            val sky = village.landscape.view.sky
            // The cloud box's host must be a direct child of the sky.
            assertSame(sky, village.landscape.view.cloudBox.host.parent)
            var flashed = false
            // The bolts' art loads on a worker thread, in real time: the frames give it some.
            village.runUntil(20, { flashed }) {
                // Looks one level into the sky's containers for a lightning sprite.
                flashed = sky.children.any { it is DisplayObjectContainer && it.children.any { c -> c is LighteningSprite } }
                Thread.sleep(10)
            }
            assertTrue(flashed)
            // Dropping the rain to zero must turn the rain effect off.
            weather.rain = 0f
            idle(100)
            assertFalse(village.arena.effects.isActive("rain"))
        } finally {
            // Reset in finally, so the storm is cleared even when an assertion fails.
            weather.thunderstorm = false
            weather.rain = 0f
            weather.wind = 0f
        }
    }

    @Test
    fun eachSeasonsTrackAndBothShotsRun() {
        val village = OpenVillage()
        val landscape = village.landscape
        // Three seconds of clock per track, with no early stop.
        listOf("summer", "autumn", "winter").forEach {
            landscape.runTrack(it)
            village.runUntil(3, { false })
            // Autumn's track brings the dog on stage (spawned).
            if (it == "autumn") assertTrue(village.arena.dog.isSpawned)
        }
        landscape.runShot("village_summer") {}
        // The snowman the arena loaded stands in the new year's shot, whose light holds.
        village.runUntil(5, { village.arena.snowmanSpine != null })
        landscape.runShot("village_new_year") {}
        village.runUntil(1, { false })
        // After one second of clock, the new year's light is expected at brightness 0.25.
        assertEquals(0.25f, landscape.context.light.brightness)
        // It ends with the landscape.
        val next = object : Landscape() {
            override fun doInit() {}
        }
        // Opening another landscape in the holder closes the village.
        next.init(LandscapeInfo("com.test.next"), village.holder.createContext())
        village.holder.open(next)
        assertFalse(GlobalFlags.isScreenshotMode)
    }
}
