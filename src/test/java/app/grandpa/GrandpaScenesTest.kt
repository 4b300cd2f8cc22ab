package app.grandpa

import app.landscape.grandma.GrandmaBenchScript
import app.ui.HostFragment
import events.EventBus
import geom.Vec2
import landscape.spine.SpineActor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import village.VillageLandscape
import yo.activity.MainActivity
import yo.lib.mp.model.landscape.LandscapeInfo
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GrandpaScenesTest {
    private lateinit var landscape: VillageLandscape
    private val arena get() = landscape.arena

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun whenLoaded(actor: SpineActor, block: () -> Unit) {
        var loaded = false
        actor.loadAsync { loaded = true }
        while (!loaded) idle(10)
        block()
    }

    /** Runs the frames until [done], at most [seconds] of them, checking [each] on every tenth of a second. */
    private fun runUntil(seconds: Int, done: () -> Boolean, each: () -> Unit = {}) {
        repeat(seconds * 10) {
            if (done()) return
            idle(100)
            each()
        }
    }

    @Before
    fun openVillage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val holder = (activity.supportFragmentManager.fragments.single() as HostFragment).glView!!.scene.landscapeHolder
        landscape = VillageLandscape()
        landscape.init(LandscapeInfo("com.test.village"), holder.createContext())
        landscape.view.camera.horizonY = 300f
        landscape.view.camera.height = 150f
        holder.open(landscape)
        holder.start()
        // The village's walk graph of VillageActorsTest (door at node 2, bench at 34), and the road's way 1, 23, 0, 5.
        val nav = arena.landscapeStore
        val shedX = VillageLandscape.shedX
        nav.addNode(11, Vec2(218f, 1500f))
        nav.addNode(8, Vec2(-470f, shedX - 180f))
        nav.addNode(0, Vec2(0f, 780f))
        nav.addNode(5, Vec2(-170f, 780f))
        nav.addNode(1, Vec2(300f, 780f))
        nav.addNode(23, Vec2(150f, 780f))
        nav.addNode(9, Vec2(-100f, shedX))
        nav.addNode(34, Vec2(-218f, shedX))
        nav.addNode(2, Vec2(94f, shedX))
        nav.addNode(3, Vec2(180f, shedX))
        nav.addNode(18, Vec2(270f, shedX - 80f))
        nav.addNode(25, Vec2(390f, shedX + 80f))
        nav.addNode(26, Vec2(500f, shedX + 80f))
        nav.addNode(27, Vec2(0f, 1520f))
        nav.addNode(28, Vec2(993f, 1500f))
        listOf(5 to 0, 0 to 23, 23 to 1, 0 to 2, 8 to 9, 9 to 34, 9 to 2, 2 to 3, 3 to 18, 3 to 26, 26 to 25, 18 to 28, 25 to 27).forEach { nav.connect(it.first, it.second) }
        arena.arenaFlow.renderAll(landscape.view)
        // The house door, open for the people going in and out.
        val door = SpineActor(landscape.view)
        door.assetName = "grandpa"
        door.assetFolder = "grandpa"
        door.assetNames = arrayOf("wood_log.skel")
        door.worldX = 94f
        door.worldZ = shedX
        arena.door = door
        whenLoaded(door) {}
        arena.getDoorState().isOpen = true
    }

    @Test
    fun grandpaLoadsIdlesAndPlaysHisNextSceneAtTheDoor() {
        val grandpa = arena.grandpa
        whenLoaded(grandpa) {}
        // Loaded and free, he plays his next small scene: fresh in the morning, at the door.
        assertTrue(grandpa.isScriptIdle())
        grandpa.playNextScene()
        val scene = grandpa.script!!.let { it as GrandpaWanderActivity }
        assertTrue(scene.isActive && !grandpa.isScriptIdle())
        val played = HashSet<String>()
        runUntil(20, { grandpa.isScriptIdle() }) { played.add(grandpa.animationNames[0]) }
        // He shook his fist or went out with his gun, and is idle again.
        assertTrue(played.toString(), played.any { it == "mini_scene/shake_ones_fist" || it == "mini_scene/go_out_with_a_gun" })
        assertTrue(grandpa.isScriptIdle() && scene.isFinished)
    }

    @Test
    fun inTheRainGrandpaOpensHisUmbrellaAndGoesHomeUnderIt() {
        val grandpa = arena.grandpa
        val scene = GrandpaWanderScene()
        scene.flags = 1
        whenLoaded(grandpa) {
            // He walks in meters, a crawl at the landscape's scale; faster here, not to wait for him.
            grandpa.walkSpeed = 60f
            grandpa.runScript2(scene)
        }
        idle(1000)
        arena.effects.post(EventBus.Event("rain", null))
        var umbrellaUp = false
        runUntil(60, { scene.isFinished }) { if ("umbrella" in grandpa.attachments) umbrellaUp = true }
        // Under the umbrella to the door, where he closes it, then into the house.
        assertTrue(umbrellaUp && scene.isFinished)
        assertFalse("umbrella" in grandpa.attachments)
        assertTrue(abs(grandpa.worldX - 94f) < 20f)
        assertFalse(grandpa.isHidden)
    }

    @Test
    fun grandmaSitsOnTheBenchUntilTheRainSendsHerHome() {
        val grandma = arena.grandma
        val script = GrandmaBenchScript(0)
        script.flags = 1
        whenLoaded(grandma) {
            grandma.spawn()
            grandma.runScript(script)
        }
        val played = HashSet<String>()
        runUntil(8, { false }) { played.add(grandma.animationNames[0]) }
        // She sits down at her seat of the bench, and sits on.
        assertTrue(played.toString(), played.containsAll(listOf("bench/start", "bench/idle")))
        assertEquals(arena.landscapeStore.getNode(34).position.data[0] + 33f, grandma.worldX, 1f)
        assertTrue(script.isRunning)
        arena.effects.post(EventBus.Event("rain", null))
        runUntil(60, { script.isFinished }) { played.add(grandma.animationNames[0]) }
        // She gets up and runs to the door, and goes in.
        assertTrue(script.isFinished && "bench/end" in played && "home_in" in played)
        assertFalse(grandma.isSpawned())
    }
}
