/*
 * Launches the main activity under Robolectric and checks how the app starts. It covers the
 * launcher intent, the default village being opened and started, its frame rate, the pond's
 * seasonal water, and a shot and tracks applied to the village. waitFor advances the looper in 10
 * ms steps with short real sleeps and asserts at the end. openVillage builds on it to return the
 * host fragment and the village it shows.
 */
package yo.activity

import androidx.lifecycle.Lifecycle
import org.robolectric.RuntimeEnvironment
import app.ui.HostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import app.gesture.scroll.LandscapePart
import village.PondWaterPart
import village.environment
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import village.VillageLandscape
import yo.lib.mp.model.YoModel
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Runs the looper's clock, in steps the app's worker threads keep pace with, until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // At most a minute of real time, however busy the machine.
        val end = System.currentTimeMillis() + 60_000
        // Each pass runs 10 ms of clock, then sleeps 2 ms of real time.
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
        // Fails here when the minute ran out before done became true.
        assertTrue(done())
    }

    /** Launches the app and runs its clock until the village it opens is in the GL view. */
    private fun openVillage(): Pair<HostFragment, VillageLandscape> {
        // A model load an earlier test left running never finishes (the looper's queue is cleared
        // between tests), so it is started anew.
        if (!YoModel.loadTask.isFinished) YoModel.load()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = activity.supportFragmentManager.fragments.single() as HostFragment
        val holder = host.glView!!.scene.landscapeHolder
        // Unlike OpenVillage, this waits only for the landscape's type, not for its arena to be
        // attached or the holder to be started.
        waitFor { holder.landscape is VillageLandscape }
        return host to holder.landscape as VillageLandscape
    }

    @Test
    fun launcherIntentStartsHostFragment() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The package's launch intent must name this activity.
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val host = activity.supportFragmentManager.fragments.single() as HostFragment
        assertEquals(Lifecycle.State.RESUMED, host.lifecycle.currentState)
        // Waits for the model load that the launch began.
        waitFor { YoModel.isLoaded() }
    }

    @Test
    fun theStartOpensTheDefaultVillageStartedWithItsActorsTicking() {
        val (host, village) = openVillage()
        val holder = host.glView!!.scene.landscapeHolder
        assertEquals(YoModel.landscapeManager.selectedLandscapeId, village.info.id)
        assertEquals("started", holder.stateName())
        val dog = village.arena.dog
        waitFor { dog.isLoaded }
        var updates = 0
        // Counts the dog's spine updates, one per frame.
        dog.spine.onPostUpdate.add { updates++ }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // A frame each 16 ms, and one more on each wake-up of the GL thread.
        assertTrue("$updates updates", updates in 25..40)
        val ticked = updates
        // Once the holder is stopped, another 500 ms must add no updates.
        holder.stop()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(ticked, updates)
    }

    @Test
    fun thePondWaterRipplesButLiesStillFrozenInWinter() {
        val (host, village) = openVillage()
        // Flattens the part tree depth-first, so the one pond part is found wherever it sits.
        fun parts(part: LandscapePart): List<LandscapePart> = listOf(part) + part.children.flatMap(::parts)
        val pond = parts(village.rootPart).filterIsInstance<PondWaterPart>().single()
        fun speedIn(month: Int): Float {
            // Midnight UTC on the tenth of the given month, as epoch milliseconds.
            val ms = LocalDate.of(2024, month, 10).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
            host.mainWindow.model.momentController.setInstantLocalTimeMs(ms)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // 100 ms of clock lets the moment change reach the sheet before its speed is read.
            return pond.sheetRoot.sheet!!.speed
        }
        assertTrue(speedIn(7) > 0f)
        // January: the frozen pond's sheet must have a speed of exactly 0.
        assertEquals(0f, speedIn(1), 0f)
    }

    @Test
    fun theVillagesShotPosesItsActorsAndItsTracksSetTheSeasonsLook() {
        val (_, village) = openVillage()
        val grandpa = village.arena.grandpa
        var posed = false
        waitFor { grandpa.isLoaded }
        // As for a picture: no scene of his own takes grandpa off the bench.
        grandpa.cancelScript()
        // The shot poses grandpa and calls back when it is done.
        village.runShot("village_summer") { posed = true }
        val sleep = grandpa.spine.state.getCurrent(0)!!
        assertEquals("bench/bench_sleep_start", sleep.animationName)
        // The pose leaves the sleep clip 2 seconds in.
        assertEquals(2f, sleep.trackTime, 0f)
        assertTrue(posed && grandpa.isVisible)
        val settings = village.environment().controls().settings()
        village.runTrack("autumn")
        // Running a season's track switches the environment's settings to that season.
        assertTrue(settings.isAutumn())
        village.runTrack("summer")
        assertFalse(settings.isAutumn())
    }
}
