package app.grandpa

import app.landscape.grandma.GrandmaBenchScript
import events.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import village.OpenVillage
import village.OpenVillage.Companion.idle
import village.OpenVillage.Companion.whenLoaded
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GrandpaScenesTest {
    private lateinit var village: OpenVillage
    private val arena get() = village.arena

    @Before
    fun openVillage() {
        village = OpenVillage()
    }

    @Test
    fun grandpaWandersThenPlaysHisNextSceneAtTheDoor() {
        val grandpa = arena.grandpa
        whenLoaded(grandpa)
        // The start set him wandering, waiting for his next whim; he plays his next small scene
        // in its place: fresh in the morning, at the door.
        val wander = grandpa.script as GrandpaWanderActivity
        grandpa.playNextScene()
        val scene = grandpa.script as GrandpaWanderActivity
        assertTrue(scene !== wander && wander.isFinished && scene.isActive)
        val played = HashSet<String>()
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
        idle(1000)
        arena.effects.post(EventBus.Event("rain", null))
        var umbrellaUp = false
        village.runUntil(60, { scene.isFinished }) { if ("umbrella" in grandpa.attachments) umbrellaUp = true }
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
        village.runUntil(8, { false }) { played.add(grandma.animationNames[0]) }
        // She sits down at her seat of the bench, and sits on.
        assertTrue(played.toString(), played.containsAll(listOf("bench/start", "bench/idle")))
        assertEquals(arena.landscapeStore.getNode(34).position.data[0] + 33f, grandma.worldX, 1f)
        assertTrue(script.isRunning)
        arena.effects.post(EventBus.Event("rain", null))
        village.runUntil(60, { script.isFinished }) { played.add(grandma.animationNames[0]) }
        // She gets up and runs to the door, and goes in.
        assertTrue(script.isFinished && "bench/end" in played && "home_in" in played)
        assertFalse(grandma.isSpawned())
    }
}
