package village

import app.ui.HostFragment
import landscape.spine.SpineActor
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import java.util.concurrent.TimeUnit

/** The village as the app's start opens it: launched, opened through the window, its arena shown and started. */
class OpenVillage {
    // A model load an earlier test left running never finishes (the looper's queue is cleared
    // between tests), so it is started anew.
    private val model = if (!YoModel.loadTask.isFinished) YoModel.load() else YoModel.loadTask
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val glView = (activity.supportFragmentManager.fragments.single() as HostFragment).glView!!
    val holder = glView.scene.landscapeHolder
    val landscape: VillageLandscape
    val arena get() = landscape.arena

    init {
        // In steps, so the app's worker threads (database, files) keep pace with the clock.
        // At most a minute of real time, however busy the machine.
        val end = System.currentTimeMillis() + 60_000
        while (((holder.landscape as? VillageLandscape)?.arena?.part?.attached != true || !holder.isStarted) &&
            System.currentTimeMillis() < end) {
            idle(50)
            Thread.sleep(5)
        }
        landscape = holder.landscape as VillageLandscape
        check(arena.part.attached && holder.isStarted)
    }

    /** Runs the frames until [done], at most [seconds] of them, checking [each] every tenth of a second. */
    fun runUntil(seconds: Int, done: () -> Boolean, each: () -> Unit = {}) {
        repeat(seconds * 10) {
            if (done()) return
            idle(100)
            each()
        }
    }

    /** A plain actor of grandpa's skeleton among the village's actors, loaded. */
    fun grandpaSkeletonActor(): SpineActor {
        val actor = SpineActor(arena.view)
        actor.assetName = "grandpa"
        actor.assetFolder = "grandpa"
        actor.assetNames = arrayOf("grandpa.skel")
        arena.actorContainer.addChild(actor)
        whenLoaded(actor)
        return actor
    }

    companion object {
        fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

        fun whenLoaded(actor: SpineActor, block: () -> Unit = {}) {
            var loaded = false
            actor.loadAsync { loaded = true }
            while (!loaded) idle(10)
            block()
        }
    }
}
