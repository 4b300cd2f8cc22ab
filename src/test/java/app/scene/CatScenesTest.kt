package app.scene

import app.ui.HostFragment
import geom.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import village.MilkBowlPart
import village.VillageLandscape
import yo.activity.MainActivity
import yo.lib.mp.model.landscape.LandscapeInfo
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CatScenesTest {
    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    @Test
    fun theCatDrinksTheBowlEmptyAsTheFramesRunThenLetsItGo() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val holder = (activity.supportFragmentManager.fragments.single() as HostFragment).glView!!.scene.landscapeHolder
        val landscape = VillageLandscape()
        landscape.init(LandscapeInfo("com.test.village"), holder.createContext())
        landscape.view.camera.horizonY = 300f
        landscape.view.camera.height = 150f
        holder.open(landscape)
        holder.start()
        val arena = landscape.arena
        arena.landscapeStore.addNode(2, Vec2(94f, VillageLandscape.shedX))
        val bowl = arena.milkBowl
        bowl.ensureBowl()
        while (!bowl.isAttached) idle(10)
        val cat = arena.cat
        var loaded = false
        cat.loadAsync { loaded = true }
        while (!loaded) idle(10)

        val script = CatDrinkMilk()
        cat.activateSpine()
        cat.runScript(script)
        // It holds the bowl and stands at it.
        assertTrue(bowl.locked)
        assertEquals(VillageLandscape.shedX + MilkBowlPart.bowlOffset, cat.worldZ, 1e-3f)
        idle(200)
        assertEquals("scene/drink_milk/start", cat.animationNames[0])
        idle(500)
        // Then it laps, loop after loop, and the bowl empties.
        assertTrue(cat.animationNames[0], cat.animationNames[0].startsWith("scene/drink_milk/loop"))
        assertTrue(bowl.fullness < 1f)
        repeat(200) { if (!script.isFinished) idle(100) }
        assertTrue(script.isFinished)
        assertEquals(0f, bowl.fullness, 0f)
        assertTrue(!bowl.locked && cat.lastMilkMillis > 0)
        // The bowl shows the last frame of its emptying.
        assertEquals(1f, bowl.loadBowl().spine.state.getCurrent(0)!!.trackTime, 1e-3f)
    }
}
