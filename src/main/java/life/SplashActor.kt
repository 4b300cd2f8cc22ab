/*
 * Animates a splash as a set of small rectangles whose positions are computed in closed form from
 * elapsed time, not stepped. start makes DROP_COUNT drops and records the current time as the
 * start. Each setTime then places every drop through Emitter.place from its index, its start x
 * across the width and the seconds since the start. Setting the time before start only stores it.
 */
package life

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.FilledRect
import rs.lib.mp.pixi.Renderer
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

/**
 * A splash of water at the waterline of [host], whose child it is: once [start]ed, drops leave the
 * water along its width ([setWidth]) as its [Emitter] throws them, and fall back; [setTime] places
 * them at that time (s). Drops are plain rectangles, so [renderer] and [host] only say where it
 * is drawn.
 */
class SplashActor(renderer: Renderer, host: DisplayObject) : DisplayObjectContainer() {
    /**
     * How the drops leave the water: at [setSpeed] times [BASE_SPEED], at angles from the vertical
     * in [setAngleRange] (degrees, to either side), slowed by [setDamping] per second.
     */
    class Emitter {
        private var speed = 1f
        private var minAngle = 0f
        private var maxAngle = 90f
        private var damping = 0f

        fun setSpeed(value: Float) {
            speed = value
        }

        fun setAngleRange(min: Float, max: Float) {
            minAngle = min
            maxAngle = max
        }

        fun setDamping(value: Float) {
            damping = value
        }

        /** Places [drop], number [i] of [count] thrown from x [x0], [t] s after the start. */
        internal fun place(drop: DisplayObject, i: Int, count: Int, x0: Float, t: Float) {
            // Drops alternate sides and fan out over the angle range; later ones fly slower.
            val side = if (i % 2 == 0) -1f else 1f
            val angle = Math.toRadians((minAngle + (maxAngle - minAngle) * i / count).toDouble())
            // With 24 drops and the default angles, drop 0 leaves at 0° with the full 400 times
            // speed and drop 12 at 45° with 300, so the fan tilts and slows outward; even drops go
            // left, odd ones right.
            val v = BASE_SPEED * speed * (1f - 0.5f * i / count)
            // Under damping k the way flown is v (1 - e^-kt) / k, which is v t without damping.
            val travel = if (damping > 0f) (1f - exp(-damping * t)) / damping else t
            drop.x = x0 + side * sin(angle).toFloat() * v * travel
            // y grows downward: flight up is negative and gravity adds 450 t². Undamped, a drop
            // thrown straight up at 400 is back at the water after 2 · 400 / 900 ≈ 0.89 s.
            drop.y = -cos(angle).toFloat() * v * travel + GRAVITY / 2f * t * t
            // Back under the water (y > 0), a drop is gone.
            drop.isVisible = drop.y <= 0f
        }
    }

    private val emitter = Emitter()
    private val drops = ArrayList<DisplayObject>()
    private var width = 100f
    private var scaleFactor = 1f
    private var startTime = Float.NaN
    private var time = 0f

    fun getEmitter(): Emitter = emitter

    fun setWidth(value: Float) {
        width = value
    }

    /** The size of the drops, times [DROP_SIZE]. */
    fun setScaleFactor(value: Float) {
        scaleFactor = value
    }

    fun isStarted(): Boolean = !startTime.isNaN()

    /** Throws the drops, from the time last given ([setTime]). */
    fun start() {
        startTime = time
        repeat(DROP_COUNT) {
            val drop = FilledRect()
            // The size is fixed here, so setScaleFactor takes effect only when called before
            // start.
            drop.width = DROP_SIZE * scaleFactor
            drop.height = DROP_SIZE * scaleFactor
            drops.add(drop)
            addChild(drop)
        }
        // Places the new drops at once, with elapsed time 0, so they are in position before the
        // next setTime.
        setTime(time)
    }

    fun setTime(value: Float) {
        time = value
        if (!isStarted()) return
        // Start x spreads the drops evenly over the width, centred on 0: width 100 with 24 drops
        // gives -50, -45.8 and so on up to 45.8.
        drops.forEachIndexed { i, drop ->
            emitter.place(drop, i, drops.size, width * (i.toFloat() / drops.size - 0.5f), time - startTime)
        }
    }

    companion object {
        const val BASE_SPEED = 400f
        const val GRAVITY = 900f
        const val DROP_SIZE = 4f
        const val DROP_COUNT = 24
    }
}
