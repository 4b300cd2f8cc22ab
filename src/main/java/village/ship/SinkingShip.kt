/*
 * A ship actor that rises in and later sinks. Its sink sound is created when it is added to the
 * stage and disposed when it is removed. The splash child is built on the renderer after the ship
 * is added. SinkingShipTicker raises the hull over the first 3 s and switches to sinking after
 * half the ship's lifetime. From then on, the sinking motion follows the sound's playback
 * position. Each tick also updates the wake, if there is one, with viewport-relative coordinates.
 */
package village.ship

import geom.Vec2
import life.Life
import life.SplashActor
import nav.Diagnostics
import sound.Sound
import sound.SoundFactory
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class SinkingShip(life: Life, symbolName: String, info: Vessel.Spec.Info) : ShipActor(life, symbolName, info) {
    private lateinit var splash0: SplashActor
    private var sound: Sound? = null

    init {
        setSinkable(true)
    }

    override fun onStateChanged(state: Int) {
        // While not yet sinking, a state change stops floating and starts the sink sound.
        if (!isSinking()) {
            setFloating(false)
            sound?.setPlaying(true)
        }
        super.onStateChanged(state)
    }

    private fun initSplash() {
        splash0 = SplashActor(context.renderer, this).also { addChild(it) }
        splash0.setWidth(200f)
        splash0.getEmitter().setSpeed(1f)
        splash0.setScaleFactor(1f)
        splash0.getEmitter().setAngleRange(0f, 45f)
        splash0.getEmitter().setDamping(0.7f)
    }

    override fun doAdded() {
        super.doAdded()
        // splash0 is assigned only when this posted block runs on the renderer.
        context.renderer.post {
            initSplash()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val soundManager = checkNotNull(checkNotNull(landscapeView.getLandscapeContext()).soundManager)
        // A one-shot sound at 0.4 volume, prepared ahead of playback.
        sound = SoundFactory.create(soundManager, "sound/ocean/ys_sinking.ogg").apply {
            setLooping(false)
            setVolume(0.4f)
            prepare()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        sound?.dispose()
        sound = null
    }

    override fun createTicker(): Vessel.Controller = SinkingShipTicker(this)

    class SinkingShipTicker(private val vessel: SinkingShip) : Vessel.Controller(vessel) {

        private var elapsed = 0f
        private var maxTime = 1f

        override fun animateSinking(time: Long, height: Float) {
            // While the sound plays, its position drives the sinking timeline
            var soundTime = vessel.sound?.let { if (it.isPlaying()) (it.getPosition()) else ((time - vessel.getStartTime()) * 0.001f) } ?: ((time - vessel.getStartTime()) * 0.001f)
            // The splash starts once, after 0.8 s.
            if (soundTime > 0.8f) {
                if (!vessel.splash0.isStarted()) {
                    vessel.splash0.start()
                }
            }
            // One unit of t is 1.5 s, so the ship finishes once t passes 2, that is after 3 s.
            var t = soundTime / 1.5f
            if (t > 2f) {
                finish()
                return
            }
            // Clamping holds the final tilt and depth while t runs from 1 to 2.
            t = min(t, 1f)
            val leaning = sqrt(t)
            val angle = leaning.toDouble() * (5 * PI) / 2
            val z1 = cos(angle) * (5 * PI) * leaning / 4 + sin(angle)
            // Example: at t = 0.25, leaning is 0.5 and z2 = sin(1.25π)·0.25·1.8 ≈ −0.32 of the
            // height.
            val z2 = sin(PI.toFloat() * leaning * 2.5f) * t * 1.8f
            actor().content.y += z2 * height
            actor().content.rotation += z1.toFloat() * 0.5f * leaning
            // Forward speed fades linearly to zero at t = 1.
            actor().vx = vessel.getSpeed() * (1f - t)
        }

        override fun onStart() {
            super.onStart()
            // The lifetime is read once the ticker starts, and it sets when sinking begins.
            maxTime = vessel.getLifetime()
        }

        override fun tick(ms: Long) {
            elapsed += ms * 0.001f
            val now = Diagnostics.currentTimeMs()
            // Height in unscaled content units, since content offsets are applied before scaling.
            val height = actor().height / actor().scale
            vessel.splash0.setTime(elapsed)
            updateMotion(ms, now, height)
            // depth ramps from 0 to 1 over the first 3 s. At 1.5 s, depth is 0.5 and the hull sits
            // 0.25 of its height lower.
            val depth = min(max(elapsed / 3f, 0f), 1f)
            actor().content.y += (1 - depth).pow(2) * height

            if (vessel.isSinking()) {
                animateSinking(now, height)
            } else {
                // Past half the lifetime, the ship is switched to state 1.
                if (elapsed > maxTime * 0.5f) {
                    vessel.onStateChanged(1)
                }
            }
            if (vessel.hasWake()) {
                val p = Vec2(actor().getScreenX(), actor().getScreenY())
                // Screen coordinates are divided by the viewport size to get 0–1 fractions for the
                // wake.
                p.getValues()[0] = p.getValues()[0] / vessel.getLandscape().getStage().getViewport().getWidth()
                p.getValues()[1] = p.getValues()[1] / vessel.getLandscape().getStage().getViewport().getHeight()
                getWake().update(vessel.getLandscape().getStage(), p, getWakeParams())
            }
        }
    }

    companion object
}
