/*
 * Groups vessel kind data, the wake trail and the per-ship controller. A ShipActor makes its
 * controller lazily and ticks it. Subclasses implement tick and animateSinking and have two
 * helpers: updateMotion moves the ship and sets the bob and roll of its content, and finish ends
 * the controller. Each controller owns a Wake capped by its WakeParams.
 */
package village.ship

import geom.Vec2
import rs.lib.mp.pixi.Stage
import kotlin.math.PI
import kotlin.math.sin

/** What sails on a landscape's water: the kinds of vessels ([Spec]) and what moves one ([Controller]). */
object Vessel {
    object Spec {
        /** A kind of vessel: its [speed] (px/s, signed by its course), [lifetime] (s) and whether it leaves a [wake]. */
        class Info(val speed: Float, val lifetime: Float, val wake: Boolean)
    }

    /** What a vessel's wake looks like: how many of its last places it keeps. */
    class WakeParams(val length: Int)

    /**
     * The trail a vessel leaves on the water: its last places on the stage, in 0..1 of the stage's
     * size, newest last, for the water to draw.
     */
    class Wake {
        val points = ArrayList<Vec2>()

        /** The vessel is at [p] on [stage] now: adds it and forgets the places beyond [params]' length. */
        fun update(stage: Stage, p: Vec2, params: WakeParams) {
            points.add(p)
            // The oldest points are dropped from the front: with length 60, adding the 61st point
            // removes the first.
            while (points.size > params.length) points.removeAt(0)
        }
    }

    /**
     * Moves [ship] every frame ([tick]) from its first ([onStart]): along its course at its speed,
     * bobbing on the waves while it floats; a sinking ship goes down ([animateSinking]) until its
     * controller finishes and the ship leaves the scene.
     */
    abstract class Controller(private val ship: ShipActor) {
        private val wake = Wake()
        /**
         * Every controller keeps at most 60 wake points.
         */
        private val wakeParams = WakeParams(60)

        var isFinished = false
            private set

        fun actor(): ShipActor = ship

        fun getWake(): Wake = wake

        fun getWakeParams(): WakeParams = wakeParams

        open fun onStart() {}

        /** A frame [ms] long has passed. */
        abstract fun tick(ms: Long)

        /** The ship sinks, at [time] (ms); [height] is its hull's height in unscaled content units. */
        abstract fun animateSinking(time: Long, height: Float)

        /**
         * Moves the ship [ms] along its course at its speed ([ShipActor.vx]) and sets its hull's
         * pose for [now] (ms): while it floats, it bobs by 2% of [height] and rolls by 0.035 rad
         * (2 degrees), once every [WAVE_PERIOD_MS]; else it lies still.
         */
        fun updateMotion(ms: Long, now: Long, height: Float) {
            // With vx 30 over a 16 ms frame, worldX moves by 0.48.
            ship.worldX += ship.vx * ms / 1000f
            // The phase repeats every 3000 ms: at now 750 the sine is 1, so a 100-unit hull gets y
            // 2 and rotation 0.035. At 1500 both are 0 again.
            val wave = if (ship.isFloating()) sin(2 * PI * (now % WAVE_PERIOD_MS) / WAVE_PERIOD_MS).toFloat() else 0f
            ship.content.y = wave * 0.02f * height
            ship.content.rotation = wave * 0.035f
        }

        /** The controller is done: the ship leaves the scene. */
        fun finish() {
            // Set before exited is called, so the ship's tick no longer ticks this controller.
            isFinished = true
            ship.exited()
        }
    }

    const val WAVE_PERIOD_MS = 3000L
}
