/*
 * Runs the OpenVillage scene until the dog is in a sub-script of its GrandpaDogScript, then checks
 * the handshake with a StickPlayScript. The dog refuses the activity until grandpa runs the
 * script, then takes it as its goingActivity, and 500 ms later it is still spawned and running a
 * script.
 */
package app.dog

import app.scene2.StickPlayScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import village.OpenVillage

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GrandpaDogScriptTest {
    @Test
    fun theDogTakesUpOnlyTheSceneGrandpaSetsOutForAndWaitsForHim() {
        val village = OpenVillage()
        val dog = village.arena.dog
        val grandpa = village.arena.grandpa
        // The dog is busy with something of its own, a sub-script of its script.
        village.runUntil(30, { dog.script?.parent is GrandpaDogScript })
        val stick = StickPlayScript(grandpa, dog)
        stick.rollState()
        // Until grandpa sets out for it, the dog's scripts turn it down.
        assertFalse(dog.isActivityAllowed(stick.activityId))
        grandpa.setCurrentScript(stick)
        assertTrue(dog.isActivityAllowed(stick.activityId))
        assertEquals(stick.activityId, dog.goingActivity)
        // It drops what it did, but goes on running a script of its own, out where it is.
        OpenVillage.idle(500)
        assertTrue(dog.script?.isRunning == true && dog.isSpawned)
    }
}
