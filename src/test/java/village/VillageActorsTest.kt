package village

import actor.command.PoseAction
import app.commands.ScriptHuman
import app.dog.GrandpaDogScript
import app.ui.HostFragment
import geom.Vec2
import landscape.spine.SpineActor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import village.chicken.ChickenActor
import village.chicken.ScriptChicken
import yo.activity.MainActivity
import yo.lib.mp.model.landscape.LandscapeInfo
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VillageActorsTest {
    private lateinit var landscape: VillageLandscape
    private val arena get() = landscape.arena

    private fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    private fun whenLoaded(actor: SpineActor, block: () -> Unit) {
        var loaded = false
        actor.loadAsync { loaded = true }
        while (!loaded) idle(10)
        block()
    }

    /** The time the actor's base track has played. */
    private fun trackTime(actor: SpineActor) = actor.trackEntries[0]!!.trackTime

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
        // A piece of the village's walk graph: the yard by the house, the bench, the tree and
        // the road, with the levels read from it.
        val nav = arena.landscapeStore
        val shedX = VillageLandscape.shedX
        nav.addNode(11, Vec2(218f, 1500f))
        nav.addNode(8, Vec2(-470f, shedX - 180f))
        nav.addNode(0, Vec2(0f, 780f))
        nav.addNode(5, Vec2(-170f, 780f))
        nav.addNode(9, Vec2(-100f, shedX))
        nav.addNode(34, Vec2(-218f, shedX))
        nav.addNode(2, Vec2(94f, shedX))
        nav.addNode(3, Vec2(180f, shedX))
        nav.addNode(18, Vec2(270f, shedX - 80f))
        nav.addNode(25, Vec2(390f, shedX + 80f))
        nav.addNode(26, Vec2(500f, shedX + 80f))
        nav.addNode(27, Vec2(0f, 1520f))
        nav.addNode(28, Vec2(993f, 1500f))
        listOf(5 to 0, 0 to 2, 9 to 34, 9 to 2, 2 to 3, 3 to 18, 3 to 26, 26 to 25, 18 to 28, 25 to 27).forEach { nav.connect(it.first, it.second) }
        arena.arenaFlow.renderAll(landscape.view)
    }

    @Test
    fun theVillagersLoadAndIdleAsTheFramesRun() {
        arena.startActors()
        val chickens = arena.actorContainer.children.filterIsInstance<ChickenActor>()
        assertTrue(chickens.size >= 4)
        chickens.forEach { whenLoaded(it) {} }
        whenLoaded(arena.cat) {
            arena.cat.activateSpine()
            arena.cat.startAnimation("idle/default")
        }
        whenLoaded(arena.grandma) {
            arena.grandma.spawn()
            arena.grandma.runScript(object : ScriptHuman("idle") {
                override fun onStart() {
                    addPlayAnimation("idle/0", loop = true)
                }
            })
        }
        idle(500)
        val dog = arena.dog
        assertTrue(dog.isLoaded && dog.isHidden && dog.script is GrandpaDogScript)
        val dogX = dog.worldX
        val times = listOf(dog, arena.cat, arena.grandma).map { trackTime(it) }
        idle(1000)
        // The dog walks in from the side, the cat and grandma idle where they are.
        assertNotEquals(dogX, dog.worldX)
        listOf(dog, arena.cat, arena.grandma).forEachIndexed { i, actor -> assertTrue(actor.name, trackTime(actor) > times[i]) }
        assertEquals("idle/default", arena.cat.animationNames[0])
        assertEquals("idle/0", arena.grandma.animationNames[0])
        // Each chicken runs its own script and pecks, walks or stands about.
        chickens.forEach {
            assertTrue(it.script is ScriptChicken && it.script!!.isRunning)
            assertTrue(it.animationNames[0].isNotEmpty())
        }
    }

    @Test
    fun aPoseActionWalksTheWayOfTheGraphToItsNode() {
        val actor = SpineActor(landscape.view)
        actor.assetName = "grandpa"
        actor.assetFolder = "grandpa"
        actor.assetNames = arrayOf("grandpa.skel")
        arena.actorContainer.addChild(actor)
        val stops = ArrayList<Int>()
        val script = object : LandscapeScript("errand") {
            override fun onStart() {
                stopActor()
                setPositionToNode(9)
                addCommand(PoseAction(18, Vec2(10f, 0f), true))
            }

            override fun onSlotChanged(slotIndex: Int) {
                stops.add(slotIndex)
            }

            override fun onEnter() {
                advanceScript()
            }
        }
        whenLoaded(actor) { actor.runScript(script) }
        repeat(100) { if (!script.isFinished) idle(100) }
        assertTrue(script.isFinished)
        // From node 9 it passes by 2 and 3 to 18, and ends exactly at 18 plus the offset.
        assertEquals(listOf(2, 3, 18), stops)
        val end = arena.landscapeStore.getNode(18).position
        assertTrue(abs(actor.worldX - end.data[0] - 10f) < 1e-3f && abs(actor.worldZ - end.data[1]) < 1e-3f)
    }
}
