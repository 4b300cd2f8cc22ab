/*
 * Pairs a landscape part with a walking actor. The part turns its area's ends into world x by the
 * host's scale, sends the actor there, and adds the actor to the container on attach and removes
 * it on detach. The actor moves on each tick and calls back once on arrival, and that callback
 * hands the part to the host for removal.
 */
package cyvimex

import app.gesture.scroll.LandscapePart
import collection.MathUtils
import color.setColor
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.MovieClip
import source.VectorSource
import kotlin.math.abs

/**
 * One animal of a [CyviMexPart] on its [area]: a [HorseActor] playing the first region of each of
 * its walk's [frames], shown in the host's container while the part is attached. [launch] sets it
 * at the end of the area it enters from, [randomizePosition] anywhere along it; once walking
 * ([walk]) it goes to the far end, where the host removes it.
 */
class HorsePart(
    private val host: CyviMexPart,
    private val area: HorseArea,
    role: Int,
    frames: Array<VectorSource.Frame>,
    name: String
) : LandscapePart() {
    /**
     * The clip's frames are the first texture of each walk frame, in order.
     */
    private val actor = HorseActor(MovieClip(Array(frames.size) { frames[it].textures()[0] }), role)

    init {
        this.name = name
    }

    fun actor(): HorseActor = actor

    fun area(): HorseArea = area

    fun setHorseName(value: String) {
        actor.setName(value)
    }

    /** Tints the animal by [color] (0xRRGGBB). */
    fun setColor(color: Int) {
        setColor(actor.content.requestColorTransform(), color)
        actor.content.applyColorTransform()
    }

    fun setHorseScale(value: Float) {
        actor.content.setScale(value)
        actor.updateDirection()
    }

    /** Sets the animal at the end of the area it enters from, and lets it walk. */
    fun launch() {
        // Area units times the host's scale give world x; for example, x1 = 100 at scale 0.5
        // places the animal at 50.
        actor.worldX = (if (area.fromX1) area.x1 else area.x2) * host.getScale()
        walk()
    }

    /** Sets the animal anywhere along the area. */
    fun randomizePosition() {
        // minOf and maxOf let x1 and x2 come in either order. The animal is only placed here, not
        // sent walking.
        actor.worldX = MathUtils.randomFloat(minOf(area.x1, area.x2), maxOf(area.x1, area.x2)) * host.getScale()
    }

    /** Walks to the far end of the area, where the host removes the part. */
    fun walk() {
        val scale = host.getScale()
        // The target is the end opposite the entry, and the speed scales with the host, so the
        // walk takes the same time at any scale.
        actor.walkTo((if (area.fromX1) area.x2 else area.x1) * scale, SPEED * scale) {
            host.removeHorsePart(this)
        }
    }

    override fun onAttachShallow() {
        getContainer().addChild(actor)
    }

    override fun onDetach() {
        getContainer().removeChild(actor)
    }

    companion object {
        /** Walking speed, in the part's units per second before its scale. */
        const val SPEED = 30f
    }
}

/**
 * A walking animal of [role] (0 horse, 1 cow): on each frame it steps towards its target at its
 * speed, facing it, and shows the next frame of its clip every [FRAME_MS].
 */
class HorseActor(private val clip: MovieClip, private val role: Int) : Actor(clip) {
    private var targetX = 0f
    private var speed = 0f
    private var frameTime = 0L
    private var onArrive: (() -> Unit)? = null

    fun role(): Int = role

    /** Walks to [x] at [speed] per second; [onArrive] is told once there. */
    fun walkTo(x: Float, speed: Float, onArrive: () -> Unit) {
        targetX = x
        this.speed = speed
        this.onArrive = onArrive
        // The direction is 2 when the target is at or right of the current x, and 1 when it is to
        // the left.
        direction = if (x >= worldX) 2 else 1
    }

    override fun tick(groundDelta: Long) {
        super.tick(groundDelta)
        val arrive = onArrive ?: return
        // A speed of 30 and a 16 ms tick give a step of 0.48.
        val step = speed * groundDelta / 1000f
        if (abs(targetX - worldX) <= step) {
            worldX = targetX
            // Cleared before the callback runs, so a walkTo made inside the callback keeps its new
            // callback.
            onArrive = null
            arrive()
            return
        }
        worldX += if (targetX > worldX) step else -step
        frameTime += groundDelta
        // At 80 ms a frame, 850 ms into a 10-frame clip gives 850/80 = 10, which wraps to frame 0.
        clip.setFrame((frameTime / FRAME_MS % clip.frames.size).toInt())
    }

    companion object {
        const val FRAME_MS = 80L
    }
}
