/*
 * Plays grandpa's and grandma's scenes in an opened village and watches their animations,
 * positions, attachments and whether they are spawned, all under a UTC zone. Each test opens a
 * fresh OpenVillage and cancels any horse script the start began. Work is queued with whenLoaded,
 * so it runs only once the actor has loaded. runUntil drives frames for a bounded number of
 * seconds or until a condition holds. play swaps a scene in for grandpa's current script, and
 * wanderOf climbs the script's parent chain to the outermost wandering activity.
 */
package app.grandpa

import app.commands.WalkToTargetCommand
import app.landscape.grandma.GrandmaBenchScript
import events.EventBus
import landscape.spine.SpineActor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import village.IdleAction
import village.OpenVillage
import village.OpenVillage.Companion.idle
import village.OpenVillage.Companion.whenLoaded
import java.util.TimeZone
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GrandpaScenesTest {
    private lateinit var village: OpenVillage
    /**
     * A getter, since village is set anew before each test.
     */
    private val arena get() = village.arena

    // Where the moment's clock runs with the looper's (package time instrumented), it starts at
    // the epoch: midnight in UTC, a winter's night, when grandpa stays in.
    private val zone = TimeZone.getDefault().also { TimeZone.setDefault(TimeZone.getTimeZone("UTC")) }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    @Before
    fun openVillage() {
        village = OpenVillage()
        // A sleigh or cart ride the start may have set off would take grandpa from the scenes here.
        whenLoaded(arena.horse) { arena.horse.cancelScript() }
    }

    /** Grandpa plays [scene] in place of what he does, as his wandering does; the frames run [seconds] at most, until [done]. */
    private fun play(scene: village.LandscapeScript, seconds: Int = 0, done: () -> Boolean = { scene.isFinished }) {
        // Queued until grandpa loads, so the scene never starts on an actor that is not ready.
        whenLoaded(arena.grandpa) { arena.grandpa.runScript2(scene) }
        village.runUntil(seconds, done)
    }

    /** The wandering grandpa runs: the outermost of his scripts (his script is the innermost one running). */
    private fun wanderOf(grandpa: GrandpaActor) = generateSequence(grandpa.script) { it.parent }.last() as GrandpaWanderActivity

    @Test
    fun grandpaWandersThenPlaysHisNextSceneAtTheDoor() {
        val grandpa = arena.grandpa
        // Only waits for him to load, with nothing to run.
        whenLoaded(grandpa)
        // The start set him wandering, waiting for his next whim; he plays his next small scene
        // in its place: fresh in the morning, at the door.
        val wander = wanderOf(grandpa)
        grandpa.playNextScene()
        val scene = wanderOf(grandpa)
        // The new scene has taken the outermost place: the old wandering is finished and the new
        // one active.
        assertTrue(scene !== wander && wander.isFinished && scene.isActive)
        val played = HashSet<String>()
        // Each frame records the animation on his first track, to tell which scene he played.
        village.runUntil(20, { scene.isFinished }) { played.add(grandpa.animationNames[0]) }
        // He shook his fist or went out with his gun, and is done.
        assertTrue(played.toString(), played.any { it == "mini_scene/shake_ones_fist" || it == "mini_scene/go_out_with_a_gun" })
        assertTrue(scene.isFinished)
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
        // A second of idling lets the scene get going before the rain event arrives.
        idle(1000)
        arena.effects.post(EventBus.Event("rain", null))
        var umbrellaUp = false
        // The umbrella is checked on every frame, since it is gone again by the time the scene
        // ends.
        village.runUntil(60, { scene.isFinished }) { if ("umbrella" in grandpa.attachments) umbrellaUp = true }
        // Under the umbrella to the door, where he closes it, then into the house.
        assertTrue(umbrellaUp && scene.isFinished)
        assertFalse("umbrella" in grandpa.attachments)
        // He ends within 20 units of x = 94 and no longer spawned, so he went in.
        assertTrue(abs(grandpa.worldX - 94f) < 20f)
        assertFalse(grandpa.isSpawned)
    }

    @Test
    fun grandmaSitsOnTheBenchUntilTheRainSendsHerHome() {
        val grandma = arena.grandma
        val script = GrandmaBenchScript(0)
        script.flags = 1
        whenLoaded(grandma) {
            // She is spawned before her script runs.
            grandma.spawn()
            grandma.runScript(script)
        }
        val played = HashSet<String>()
        // Eight seconds with no early stop: the bench script must still be running while it stays
        // dry.
        village.runUntil(8, { false }) { played.add(grandma.animationNames[0]) }
        // She sits down at her seat of the bench, and sits on.
        assertTrue(played.toString(), played.containsAll(listOf("bench/start", "bench/idle")))
        // She sits 33 units right of node 34's x, within 1.
        assertEquals(arena.landscapeStore.getNode(34).position.data[0] + 33f, grandma.worldX, 1f)
        assertTrue(script.isRunning)
        arena.effects.post(EventBus.Event("rain", null))
        village.runUntil(60, { script.isFinished }) { played.add(grandma.animationNames[0]) }
        // She gets up and runs to the door, and goes in.
        assertTrue(script.isFinished && "bench/end" in played && "home_in" in played)
        assertFalse(grandma.isSpawned)
    }

    @Test
    fun toPlayASceneAtItsPlaceGrandpaComesOutOfTheHouseAndWalksThere() {
        val grandpa = arena.grandpa
        val scene = AppleTreeScene()
        // He is in the house: the walk to the apple tree brings him out at the door first.
        play(scene, 60) { scene.isRunning }
        assertTrue(scene.isRunning && grandpa.isSpawned)
        // There he stands at the tree, facing it: its place faces the -1 way, left.
        assertEquals(arena.landscapeStore.getNode(8).position.data[0], grandpa.worldX, 40f)
        assertEquals(1, grandpa.direction)
    }

    @Test
    fun outInTheVillageWithNothingToDoGrandpaGoesBackIntoTheHouse() {
        val grandpa = arena.grandpa
        // A walk whose target is an idle action, so once out he has nothing to do.
        val walk = WalkToTargetCommand(IdleAction())
        var exits = 0
        whenLoaded(grandpa) {
            grandpa.cancelScript()
            grandpa.activateSpine()
            grandpa.worldX = arena.landscapeStore.getNode(9).position.data[0]
            grandpa.worldZ = arena.landscapeStore.getNode(9).position.data[1]
            // onExit counts his going in; he starts out of any script, shown, and at node 9's x
            // and z.
            grandpa.onExit.add { exits++ }
            grandpa.runScript(walk)
        }
        village.runUntil(60, { walk.isFinished })
        // Exactly one exit and not spawned: he went back in once.
        assertTrue(walk.isFinished && exits == 1 && !grandpa.isSpawned)
    }

    @Test
    fun whenHisScriptEndsWithHimHomeGrandpaWandersAgainAfterHisIdleTime() {
        val grandpa = arena.grandpa
        // A short errand in the house in place of his wandering, which ends by itself.
        val errand = object : village.LandscapeScript("errand") {
            // The errand waits a second and advances when entered, so it ends by itself.
            override fun onStart() = addWait(1000)

            override fun onEnter() = advanceScript()
        }
        whenLoaded(grandpa) { grandpa.runScript(errand) }
        village.runUntil(5, { errand.isFinished })
        assertTrue(errand.isFinished)
        // His idle time (20 to 30 s) later he sets out again, on a new round (or after another
        // idle time, when something kept him busy as the first ran out).
        village.runUntil(65, { grandpa.script?.isRunning == true })
        assertTrue(wanderOf(grandpa).isRunning)
    }

    @Test
    fun withASnowmanStandingGrandpaSkipsBuildingOneAndGoesOn() {
        // An actor named snowman_spn in the actor container is what the scene takes as a snowman
        // standing.
        arena.actorContainer.addChild(SpineActor(arena.view).apply { name = "snowman_spn" })
        val scene = GrandpaSnowmanScene()
        // Run at once, the scene starts, and ends at its first step.
        play(scene)
        assertTrue(scene.isRunning)
        // 100 ms of idling is enough for the scene to reach its first step and end there.
        idle(100)
        assertTrue(scene.isFinished)
    }

    @Test
    fun fromTheHouseGrandpaComesOutByTheWellsOwnWayBeforeHeWalksThere() {
        val grandpa = arena.grandpa
        val well = GrandpaWellActivity()
        // He walks faster, set once he has loaded, so the round fits in a minute.
        whenLoaded(grandpa) { grandpa.walkSpeed = 60f }
        val played = LinkedHashSet<String>()
        play(well)
        village.runUntil(60, { well.isFinished }) { played.add(grandpa.animationNames[0]) }
        // Out of the door first, then to the well and back in, never moved while in the house.
        assertTrue(played.toString(), well.isFinished && played.first { it.startsWith("well/") } == "well/home_out")
        // No logged error mentions "not spawned", so nothing moved him while he was in the house.
        assertFalse(ShadowLog.getLogsForTag("Logger").any { "not spawned" in it.throwable?.message.orEmpty() })
    }

    @Test
    @Config(instrumentedPackages = ["time"])
    fun aSceneOfHisFirstWanderingThatEndsBeforeHeIsOutEndsItAndHeWandersAgainAfterHisIdleTime() {
        val grandpa = arena.grandpa
        val wander = GrandpaWanderActivity()
        // At night the start's wandering only waits: he has not been out. He wanders as the start
        // sets him to, and his first pick is a scene that ends at once (with a snowman standing,
        // he builds none).
        whenLoaded(grandpa) {
            grandpa.runScript(wander)
            // The snowman scene is handed to the wandering activity as soon as it starts, as its
            // first pick.
            wander.goAndRunScript(GrandpaSnowmanScene())
        }
        // Both must hold: the first wandering has ended and a new script is running.
        village.runUntil(60, { wander.isFinished && grandpa.script?.isRunning == true })
        assertTrue(wander.isFinished && wanderOf(grandpa).isRunning)
    }

    @Test
    fun theKiteGrandpaFliesWhenWanderingIsOneRound() {
        val kite = GrandpaWatchActivity()
        // Out, the kite up, one run with it, and the scene is over.
        play(kite, 90)
        assertTrue(kite.isFinished)
    }

    @Test
    fun grandpaLooksForMushroomsOnTheFieldBeforeTheHouseTurningAtItsEdges() {
        val grandpa = arena.grandpa
        val hunt = GrandpaMushrooms()
        // A minute of walking about, turning back at the field's edges, never stuck at one.
        play(hunt, 60)
        assertTrue(hunt.isRunning && grandpa.isSpawned)
        // His z stays between the ground limits' far and near values.
        assertTrue(grandpa.worldZ <= arena.groundLimits.nearZ.value && grandpa.worldZ >= arena.groundLimits.farZ.value)
    }
}
