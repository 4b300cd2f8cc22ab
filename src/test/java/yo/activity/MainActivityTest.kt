package yo.activity

import androidx.lifecycle.Lifecycle
import org.robolectric.RuntimeEnvironment
import app.ui.HostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
        repeat(1000) {
            if (done()) return
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
        assertTrue(done())
    }

    @Test
    fun launcherIntentStartsHostFragment() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val host = activity.supportFragmentManager.fragments.single() as HostFragment
        assertEquals(Lifecycle.State.RESUMED, host.lifecycle.currentState)
    }

    @Test
    fun theStartOpensTheDefaultVillageStartedWithItsActorsTicking() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val holder = (activity.supportFragmentManager.fragments.single() as HostFragment).glView!!.scene.landscapeHolder
        waitFor { holder.landscape is VillageLandscape }
        val village = holder.landscape as VillageLandscape
        assertEquals(YoModel.landscapeManager.selectedLandscapeId, village.info.id)
        assertEquals("started", holder.stateName())
        val dog = village.arena.dog
        waitFor { dog.isLoaded }
        var updates = 0
        dog.spine.onPostUpdate.add { updates++ }
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        // A frame each 16 ms.
        assertTrue("$updates updates", updates in 28..33)
        val ticked = updates
        holder.stop()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(ticked, updates)
    }
}
