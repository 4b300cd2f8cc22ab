/*
 * Keeps the world position, direction and flip in setters that act only on a real change. Position
 * changes call updatePosition(), which a subclass overrides to project; direction and flip changes
 * call updateDirection(). Scripts start through runScript(), which makes the script the root
 * script. Each frameUpdate() ticks the root script, and a finished root is cleared on the next
 * tick.
 */
package rs.lib.mp.gl.actor

import geom.Vec2
import geom.Vec3
import rs.core.event.EventDispatcher
import rs.core.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A figure of the scene: a container showing its [content] at its place in the world
 * ([worldX], [worldY], [worldZ], z being depth, greater is farther), facing its [direction]
 * (1 left, 2 right), running one [script] at a time, playing or not ([isPlay]). On each frame it ticks its script with the
 * time since the last frame. Here the world maps to the screen as is (x, y); a landscape actor
 * projects it through its view.
 */
open class Actor(val content: DisplayObject, play: Boolean = true) : DisplayObjectContainer() {
    var worldX = 0f
        set(value) {
            // An equal value returns early, so updatePosition() runs only when something changes.
            if (field == value) return
            field = value
            updatePosition()
        }
    var worldY = 0f
        set(value) {
            if (field == value) return
            field = value
            updatePosition()
        }
    var worldZ = 0f
        set(value) {
            if (field == value) return
            field = value
            updatePosition()
        }

    /** The place on the ground, as (world x, world z); set, it moves the actor there. */
    var worldPositionXZ: Vec2
        get() = Vec2(worldX, worldZ)
        /**
         * This JVM name keeps the setter clear of the setWorldPositionXZ(Vec2) function declared
         * below.
         */
        @JvmName("moveToWorldPositionXZ")
        set(value) = setWorldPositionXZ(value)

    /**
     * Each coordinate goes through its own setter, so moving both can call updatePosition() twice.
     */
    fun setWorldPositionXZ(p: Vec2) {
        worldX = p.data[0]
        worldZ = p.data[1]
    }

    fun getWorldPosition(): Vec3 = Vec3(worldX, worldY, worldZ)

    fun setWorldPosition(p: Vec3) {
        worldX = p.data[0]
        worldY = p.data[1]
        worldZ = p.data[2]
    }

    var direction = 2
        set(value) {
            if (field == value) return
            field = value
            updateDirection()
            // Listeners are told after the content has been mirrored.
            onDirectionChange.dispatch()
        }
    val onDirectionChange = EventDispatcher()

    /** Mirrors the content once more, over what the direction gives. */
    var isFlipX = false
        set(value) {
            if (field == value) return
            field = value
            updateDirection()
        }

    /** Horizontal speed, in world units per second, for whoever moves the actor. */
    var vx = 0f

    /** Whether the actor is disposed when it has left the scene ([exited]). */
    var toDisposeOnExit = true

    /** Dispatched by [exited]. */
    val onExit = Signal<Actor2dEvent>()

    /**
     * The script the actor runs, the innermost one: a sub-script while it runs (then its parent
     * again); a finished one stays here until the next frame.
     */
    var script: ActorScript? = null
        internal set

    /** The script [runScript] started, which the frames tick (and it its sub-scripts). */
    private var rootScript: ActorScript? = null

    var isPlay = play
        set(value) {
            if (field == value) return
            field = value
            doPlayChange(value)
        }

    init {
        addChild(content)
    }

    /**
     * Runs [s], cancelling a script still running; [callback] is told when [s] finishes.
     */
    fun runScript(s: ActorScript, callback: ((ActorScript) -> Unit)? = null) {
        // Cancelling only marks the old script and its sub-scripts. The old script is no longer
        // ticked, because rootScript now points to s.
        rootScript?.takeIf { it.isRunning }?.cancel()
        script = s
        rootScript = s
        // The actor is bound before start(), because a script's actor getter throws while unbound.
        s.actor = this
        s.onFinished.once { doScriptFinish(s) }
        if (callback != null) s.onFinished.once { callback(s) }
        // start() may finish s at once. Its listeners then run right away, and the next tick
        // clears it.
        s.start()
    }

    /** Called by the frames with the time since the last one, in ms. */
    open fun tick(groundDelta: Long) {
        val s = rootScript ?: return
        // A finished root is cleared here rather than at the moment it finishes, and that frame
        // ticks nothing. Example: a root that finishes during frame 5 is cleared in frame 6, and
        // script is null from then on.
        if (s.isFinished) {
            script = null
            rootScript = null
        } else s.tick(groundDelta)
    }

    override fun frameUpdate(dt: Long) {
        // The script moves before the container's own frame work.
        tick(dt)
        super.frameUpdate(dt)
    }

    /** The actor has left the scene: doExited(), then tells [onExit] and disposes it if [toDisposeOnExit]. */
    open fun exited() {
        doExited()
        // Listeners still see the actor undisposed; dispose() follows.
        onExit.dispatch(Actor2dEvent("exit", this))
        if (toDisposeOnExit) dispose()
    }

    /** Places the actor on the screen for its world position. */
    protected open fun updatePosition() {
        x = worldX
        y = worldY
    }

    /** Mirrors the content for the direction (art faces right) and [isFlipX]. */
    open fun updateDirection() {
        // Example: direction 1 with isFlipX true gives -1 times -1, so the content faces right.
        // Direction 2 without flip gives 1.
        val sign = (if (direction == 1) -1f else 1f) * (if (isFlipX) -1f else 1f)
        // Only the sign changes and the magnitude of scaleX is kept, so scaled content keeps its
        // size.
        content.scaleX = sign * Math.abs(content.scaleX)
    }

    /** The script [script] the actor ran has finished (or was cancelled and so finished). */
    protected open fun doScriptFinish(script: ActorScript) {}

    /** The actor leaves the scene: it may reset itself first. */
    protected open fun doExited() {}

    protected open fun doPlayChange(z: Boolean) {}
}
