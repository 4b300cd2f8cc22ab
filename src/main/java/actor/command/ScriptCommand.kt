package actor.command

import geom.Vec2
import kotlin.reflect.KClass
import nav.DirectionUtil
import rs.core.event.Signal
import village.ScriptSpineActor

/**
 * Base for one step of an actor script; the command queue starts it with execute(), may tick it
 * with update(), and it ends by calling finish().
 */
abstract class ScriptCommand {
    lateinit var scene: ScriptSpineActor
    /** The script that runs the command ([scene]). */
    val owner: ScriptSpineActor
        get() = scene

    var clazz: KClass<*> = this::class
    var finished = false
        private set
    var started = false
        private set
    val onFinished = Signal()
    private val creationTrace = Exception()

    open fun finish() {
        // finish() is idempotent, so a second call neither advances the queue twice nor dispatches
        // onFinished again.
        if (finished) return
        // The queue is advanced before finished is set and listeners are notified, so they see the
        // next command already running.
        scene.commandQueue.flushPendingCommands()
        finished = true
        onFinished.dispatch(this)
    }

    abstract fun describe(): String

    open fun markStarted() {
        started = true
    }

    open fun update(deltaTime: Float) {}

    open fun execute() {}

    protected fun runUntil(deltaTime: Float, predicate: () -> Boolean) {
        val dir = DirectionUtil.toSign(scene.direction).toFloat()
        val trackSpeed = scene.spine.currentTrackSpeed
        // With the track effectively stopped, a fixed rate of 6 drives velocity toward zero
        // instead of the configured rate.
        val k = if (trackSpeed > 1.0E-8f) scene.actorConfig.speed else 6f
        scene.actorConfig.applyForce(Vec2(trackSpeed * dir, 0f), k, deltaTime)
        if (predicate()) finish()
    }

    /**
     * Finishes once the animation on [trackIndex] is complete (or the track is empty, or the
     * command was marked started), calling [onFinish] first; until then the actor moves at the
     * track's speed.
     */
    protected fun updateWaitTrack(trackIndex: Int, deltaTime: Float, onFinish: () -> Unit = {}) {
        runUntil(deltaTime) {
            val spine = scene.spine
            val te = spine.trackEntries[trackIndex]
            // Waits while the track is playing a named, unfinished animation; once markStarted()
            // has run it finishes at the next tick.
            if (te != null && !te.isComplete() && te.getAnimationName() != null && !started) {
                false
            } else {
                onFinish()
                true
            }
        }
    }

    protected fun waitTrack(trackIndex: Int, deltaTime: Float, onFinish: () -> Unit = {}) =
        updateWaitTrack(trackIndex, deltaTime, onFinish)
}
