/*
 * Opens the app under Robolectric and advances the main looper until the default village landscape
 * is attached and started. It then exposes the activity, GL view, holder, landscape and arena to
 * tests. Construction blocks; after that, tests drive time through runUntil or the companion's
 * idle, and send touches through touch and tap. grandpaSkeletonActor adds a loaded grandpa actor,
 * and whenLoaded is the shared way to wait for any Spine actor's asset load.
 */
package village

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import app.ui.HostFragment
import geom.Vec2
import landscape.spine.SpineActor
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DobUtil
import rs.lib.mp.pixi.TextureBounds
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import java.util.concurrent.TimeUnit

/**
 * The village as the app's start opens it: launched (by [intent], when given), opened through the
 * window, its arena shown and started.
 */
class OpenVillage(intent: Intent? = null) {
    // A model load an earlier test left running never finishes (the looper's queue is cleared
    // between tests), so it is started anew.
    private val model = if (!YoModel.loadTask.isFinished) YoModel.load() else YoModel.loadTask
    /**
     * setup takes the activity through create, start and resume, so the host fragment and its GL
     * view exist when it returns.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity = controller.get()
    /**
     * single() throws unless the activity holds exactly one fragment.
     */
    val glView = (activity.supportFragmentManager.fragments.single() as HostFragment).glView!!
    val holder = glView.scene.landscapeHolder
    val landscape: VillageLandscape
    /**
     * A getter, so it only works once init has assigned landscape.
     */
    val arena get() = landscape.arena

    init {
        // In steps, so the app's worker threads (database, files) keep pace with the clock.
        // At most a minute of real time, however busy the machine.
        val end = System.currentTimeMillis() + 60_000
        // Needs both the arena's part attached and the holder started; the as? cast yields null
        // for a landscape of another type, which keeps the loop going.
        while (((holder.landscape as? VillageLandscape)?.arena?.part?.attached != true || !holder.isStarted) &&
            System.currentTimeMillis() < end) {
            idle(50)
            Thread.sleep(5)
        }
        // If the minute ran out first, this cast or the check below throws, failing the test at
        // construction.
        landscape = holder.landscape as VillageLandscape
        check(arena.part.attached && holder.isStarted)
    }

    /** Runs the frames until [done], at most [seconds] of them, checking [each] every tenth of a second. */
    fun runUntil(seconds: Int, done: () -> Boolean, each: () -> Unit = {}) {
        // Each step checks done before advancing 100 ms, so runUntil(3, { false }) runs exactly 30
        // steps, three seconds of clock.
        repeat(seconds * 10) {
            if (done()) return
            idle(100)
            each()
        }
    }

    /** Gives the view a touch with [action] at ([x], [y]), in a gesture that went down at [downTime]. */
    fun touch(action: Int, x: Float, y: Float, downTime: Long = SystemClock.uptimeMillis()) =
        glView.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))

    /** Taps the middle of [target] (of its hit area, when it has one). */
    fun tap(target: DisplayObject) {
        // Without a hit rect, the full width and height from the origin are used; a 100 by 40
        // object is tapped at local (50, 20).
        val r = target.hitRect ?: TextureBounds(0f, 0f, DobUtil.getWidth(target), DobUtil.getHeight(target))
        // The centre is converted to global coordinates, which are what the view's touch dispatch
        // receives.
        val p = target.localToGlobal(Vec2(r.x + r.width / 2, r.y + r.height / 2))
        touch(MotionEvent.ACTION_DOWN, p.x, p.y)
        touch(MotionEvent.ACTION_UP, p.x, p.y)
    }

    /** A plain actor of grandpa's skeleton among the village's actors, loaded. */
    fun grandpaSkeletonActor(): SpineActor {
        val actor = SpineActor(arena.view)
        actor.assetName = "grandpa"
        actor.assetFolder = "grandpa"
        actor.assetNames = arrayOf("grandpa.skel")
        arena.actorContainer.addChild(actor)
        // Blocks until the skeleton has loaded, so the caller gets an actor ready to run scripts.
        whenLoaded(actor)
        return actor
    }

    companion object {
        fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

        fun whenLoaded(actor: SpineActor, block: () -> Unit = {}) {
            var loaded = false
            // Polls in 10 ms clock steps with no time limit; block runs only after the load
            // callback.
            actor.loadAsync { loaded = true }
            while (!loaded) idle(10)
            block()
        }
    }
}
