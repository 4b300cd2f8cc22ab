/*
 * Exercises the village's actors inside a freshly opened village. It covers the villagers the
 * start sets going, a pose action and an animal's walk along the landscape's node graph, walk-clip
 * speed, and loading after the landscape closes. A new OpenVillage is made before each test, and
 * results are read after advancing the clock with idle or whenLoaded. rootOf and trackTime read an
 * actor's outermost script and how far its base track has played.
 */
package village

import actor.command.GoCommand
import actor.command.PoseAction
import animal.WalkBehavior
import app.commands.ScriptHuman
import app.dog.GrandpaDogScript
import app.scene.VillagerTask
import geom.Vec2
import landscape.spine.SpineActor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import village.OpenVillage.Companion.idle
import village.OpenVillage.Companion.whenLoaded
import village.chicken.ChickenActor
import village.chicken.ScriptChicken
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VillageActorsTest {
    private lateinit var village: OpenVillage
    private val arena get() = village.arena

    /** The script the actor was set running: the outermost of its scripts. */
    private fun rootOf(actor: SpineActor) = actor.script?.let { s -> generateSequence(s) { it.parent }.last() }

    /** The time the actor's base track has played. */
    private fun trackTime(actor: SpineActor) = actor.trackEntries[0]!!.trackTime

    @Before
    fun openVillage() {
        village = OpenVillage()
    }

    @Test
    fun theVillagersLoadAndIdleAsTheFramesRun() {
        // The start started the village's life: the dog and the chickens.
        val chickens = arena.actorContainer.children.filterIsInstance<ChickenActor>()
        // At least four chickens must already be among the actors before any of them has loaded.
        assertTrue(chickens.size >= 4)
        chickens.forEach { whenLoaded(it) {} }
        whenLoaded(arena.cat)
        whenLoaded(arena.grandma) {
            arena.grandma.spawn()
            // Her script starts only once she has loaded and spawned, and it loops the idle clip
            // so her track keeps advancing.
            arena.grandma.runScript(object : ScriptHuman("idle") {
                override fun onStart() {
                    addPlayAnimation("idle/0", loop = true)
                }
            })
        }
        idle(500)
        val dog = arena.dog
        assertTrue(dog.isLoaded && dog.isSpawned && rootOf(dog) is GrandpaDogScript)
        val dogX = dog.worldX
        // The cat goes about the village as the village's shots set it going.
        assertTrue(rootOf(arena.cat) is VillagerTask)
        // Pairs each actor's track 0 entry with its current time; after the idle, either a new
        // entry or a later time on the same entry shows it animated.
        val tracks = listOf(dog, arena.grandma).map { it.trackEntries[0] to trackTime(it) }
        idle(1000)
        // The dog walks in from the side, grandma idles where she is: each plays on, the same
        // clip further or the next one.
        assertNotEquals(dogX, dog.worldX)
        listOf(dog, arena.grandma).forEachIndexed { i, actor ->
            assertTrue(actor.name, actor.trackEntries[0] !== tracks[i].first || trackTime(actor) > tracks[i].second)
        }
        assertEquals("idle/0", arena.grandma.animationNames[0])
        // Each chicken runs its own script, out in the village, and pecks, walks or stands about.
        chickens.forEach {
            assertTrue(it.script is ScriptChicken && it.script!!.isRunning && it.isSpawned)
            assertTrue(it.animationNames[0].isNotEmpty())
        }
    }

    @Test
    fun aPoseActionWalksTheWayOfTheGraphToItsNode() {
        val actor = SpineActor(arena.view)
        actor.assetName = "grandpa"
        actor.assetFolder = "grandpa"
        actor.assetNames = arrayOf("grandpa.skel")
        arena.actorContainer.addChild(actor)
        val stops = ArrayList<Int>()
        val script = object : LandscapeScript("errand") {
            override fun onStart() {
                // Stops any motion and places the actor at node 9 before queueing the pose action
                // to node 18 with a 10-unit x offset.
                stopActor()
                setPositionToNode(9)
                addCommand(PoseAction(18, Vec2(10f, 0f), true))
            }

            // Called each time the actor reaches a graph node on its way, which gives the route
            // the test checks.
            override fun onSlotChanged(slotIndex: Int) {
                stops.add(slotIndex)
            }

            override fun onEnter() {
                advanceScript()
            }
        }
        whenLoaded(actor) { actor.runScript(script) }
        // At most 100 steps of 100 ms, ten seconds of clock; steps stop idling once the script has
        // finished.
        repeat(100) { if (!script.isFinished) idle(100) }
        assertTrue(script.isFinished)
        // From node 9 it passes by 2 and 3 to 18, and ends exactly at 18 plus the offset.
        assertEquals(listOf(2, 3, 18), stops)
        val end = arena.landscapeStore.getNode(18).position
        // A node position has two values: data[0] is compared with worldX after adding the 10
        // offset, and data[1] with worldZ, each within 0.001.
        assertTrue(abs(actor.worldX - end.data[0] - 10f) < 1e-3f && abs(actor.worldZ - end.data[1]) < 1e-3f)
    }

    @Test
    fun anAnimalsWalkThatEndsInItsStopClipStopsAtItsNode() {
        // The dog walks from node 5 to node 1, and its stop clip carries it the last steps there.
        val dog = arena.dog
        var stopped = false
        val script = object : WalkBehavior("go") {
            override fun onStart() {
                stopActor()
                setPositionToNode(5)
                // The stop flag makes the walk end in the stop clip; the callback queued after it
                // records that the command completed.
                addCommand(GoCommand(1, Vec2()).apply { setStop(true) })
                addCallback { stopped = true }
            }
        }
        // The dog's own script is cancelled first, so only this walk moves it.
        whenLoaded(dog) { dog.cancelScript(); dog.runScript(script) }
        // Up to thirty seconds of clock.
        repeat(300) { if (!stopped) idle(100) }
        // Only x is checked, within 30 units, since the stop clip carries the dog the last steps.
        assertTrue(stopped && abs(dog.worldX - arena.landscapeStore.getNode(1).position.data[0]) < 30f)
    }

    @Test
    fun aScenesOwnWalkClipMovesItsActorAtWalkingSpeed() {
        val actor = village.grandpaSkeletonActor()
        actor.walkSpeed = 60f
        actor.spine.state.setAnimation(0, "mushrooms/walk/0", true)
        // The expected track speed is walk speed times speed factor; with a factor of 1.5, 60
        // would give 90.
        assertEquals(60f * actor.speedFactor, actor.currentTrackSpeed, 1e-3f)
    }

    @Test
    fun aSpineActorWhoseLandscapeClosedWhileItLoadedStartsNothing() {
        // A hen not yet among the village's actors (it joins once loaded) starts loading, and the
        // village closes meanwhile.
        val hen = ChickenActor(arena.view)
        // checkNotNull fails the test if loadAsync returns no task.
        val load = checkNotNull(hen.loadAsync())
        village.landscape.dispose()
        // The landscape is disposed while the load is under way; the test waits for the load to
        // end plus 100 ms before checking that no script started.
        while (!load.isFinished) idle(10)
        idle(100)
        assertTrue(hen.script == null && !hen.isLoaded)
    }
}
