/*
 * Drives SpineAnimationData and SpineAnimationState directly through the SpineLib platform api.
 * The skeleton comes from inline JSON with a 1 s "jump" and a 0.5 s "walk" that fires "step" at
 * 0.2 s. The listener records each callback as its type number, the entry's animation name and the
 * event name. update advances the state, then applies it to the skeleton. The tests check track
 * times, event timing, completion and the mix from one animation to the next.
 */
package rs.lib.mp.spine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import spinelib.SpineLib

/** Tracks played through the app's wrappers on the stand-in runtime. */
class SpineAnimationStateTest {
    private val api = SpineLib.instance.platform().api()
    private val skeletonData = api.skeletonDataLoad(
        """{"bones": [{"name": "root"}],
            "animations": {"jump": {"duration": 1}, "walk": {"duration": 0.5, "events": [[0.2, "step"]]}}}""".toByteArray()
    )
    private val skeleton = api.skeletonCreate(skeletonData)
    private val data = SpineAnimationData(api.animDataCreate(skeletonData), 7)
    private val state = SpineAnimationState(api.animStateCreate(data.cptr), 7)
    private val heard = ArrayList<String>()

    init {
        // trim drops the trailing space when a callback has no event name.
        state.setListener(SpineAnimationStateListener(7) { _, type, entry, name -> heard.add("$type ${entry.animationName} $name".trim()) })
    }

    private fun update(delta: Float) {
        api.animStateUpdate(state.cptr, delta)
        api.animStateApply(state.cptr, skeleton)
    }

    @Test
    fun nonLoopingEntryPlaysFiresItsEventCompletesAndEndsAfterTheMix() {
        data.addEvent("jump", 15, "land")
        data.setMix("jump", "walk", 0.2f)
        val jump = state.setAnimation(0, "jump", false)
        var completes = 0
        jump.runOnComplete { completes++ }
        // timeScale doubles track time, so the next 0.2 s update gives 0.4.
        jump.timeScale = 2f
        update(0f)
        update(0.2f)
        assertEquals(0.4f, jump.trackTime, 1e-6f)
        assertTrue(jump.isPlaying && !jump.isComplete)
        assertEquals(listOf("0 jump"), heard)
        // A further 0.1 s is scaled to 0.2, taking track time from 0.4 to 0.6, and "land" is heard
        // within that span.
        update(0.1f)
        assertEquals(listOf("0 jump", "5 jump land"), heard)
        // A further 0.25 s, doubled to 0.5, takes track time to 1.1, past the 1 s duration, so the
        // entry completes once.
        update(0.25f)
        assertTrue(jump.isComplete)
        assertEquals(1, completes)
        assertEquals("3 jump", heard.last())

        // Setting "walk" on the same track picks up the 0.2 s mix set earlier for jump to walk.
        val walk = state.setAnimation(0, "walk", true)
        assertEquals(0.2f, walk.mixDuration, 0f)
        assertFalse(jump.isPlaying)
        assertEquals(listOf("1 jump", "0 walk"), heard.takeLast(2))
        update(0.1f)
        update(0.15f)
        assertFalse(heard.contains("2 jump"))
        update(0.01f)
        assertTrue(heard.containsAll(listOf("2 jump", "4 jump")))
        // The finished non-looping jump does not complete again while it mixes out.
        assertEquals(1, completes)
    }

    @Test
    fun loopingEntryReportsCompleteAndItsEventsEachLoop() {
        val walk = state.setAnimation(0, "walk", true)
        heard.clear()
        // 9 × 0.125 s = 1.125 s, which is two 0.5 s loops and 0.125 s into a third. "step" fires
        // at 0.2 and 0.7, each before the loop completions at 0.5 and 1.0.
        repeat(9) { update(0.125f) }
        assertEquals(1.125f, walk.trackTime, 0f)
        assertEquals(listOf("5 walk step", "3 walk", "5 walk step", "3 walk"), heard)
        // 0.5 - 0.125 = 0.375 remains in the current loop.
        assertEquals(0.375f, walk.trackRemainingTime, 0f)
        assertTrue(walk.isPlaying)
    }
}
