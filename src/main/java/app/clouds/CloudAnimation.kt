/*
 * Plays an animal-shaped clip over one cloud sprite for about 32 seconds and then removes itself.
 * A 66 ms timer started in the constructor drives updateTransform. Each tick measures time since
 * construction and lets updateAlpha crossfade between the clip and the cloud image. It then sets
 * the scale, a sway rotation and a vertical bob. Disposal stops the timer and clears the cloud's
 * animation field, which the spawner checks before it puts another clip on that cloud.
 */
package app.clouds

import color.ColorTransformUtils
import logging.Logger
import nav.Diagnostics
import nav.Interpolation
import rs.core.event.SignalListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import time.TimeoutTimer
import kotlin.math.PI
import kotlin.math.sin

class CloudAnimation(
    private val cloud: DisplayContainer,
    val clipSet: MovieClip
) : DisplayObjectContainer() {

    var flipX = false
    private var flipY = false

    private val colorTransform = ColorTransformUtils.create()

    private var elapsed = -1L
    private var startTime: Long
    private var swayAmplitude: Float

    private val crossfadeStart = 30_000f

    private val timer = TimeoutTimer(66)
    private val timerListener = object : SignalListener<TimeoutTimer> {
        override fun onEvent(value: TimeoutTimer) {
            updateTransform()
        }
    }

    /**
     * Unscaled clip size, read once at construction; later scaling is computed against it so
     * repeated ticks do not compound the scale.
     */
    private val baseWidth = clipSet.width / clipSet.scaleX
    private val baseHeight = clipSet.height / clipSet.scaleY

    init {
        timer.onTick.add(timerListener)
        addChild(clipSet)
        // Speeds under 40, negative ones included, count as 40, so the sway is at least 2 degrees;
        // a speed of 100 gives 5 degrees.
        swayAmplitude = cloud.speed.let { if (it < 40) 40f else it } / 20
        timer.start()
        startTime = Diagnostics.now()
    }

    private fun updateTransform() {
        if (isDisposed) return

        val now = Diagnostics.now()
        elapsed = now - startTime

        updateAlpha()

        val flipScaleX = if (flipX) -1f else 1f
        val flipScaleY = if (flipY) -1f else 1f

        // Scale follows the cloud image height on every tick, and the flip signs mirror the clip
        // around the centre pivot set below.
        val s = cloud.image.height / baseHeight
        scaleX = flipScaleX * s
        scaleY = flipScaleY * s

        pivotX = baseWidth / 2f
        pivotY = baseHeight / 2f

        val cx = baseWidth / 2f
        val cy = baseHeight / 2f

        // Converts degrees to radians. sin(elapsed/1000) completes one swing about every 6.3 s,
        // while the bob runs at twice that rate with an amplitude of 2 units.
        val swayRadians = (swayAmplitude * sin(elapsed / 1_000f) * PI) / 180.0
        val bobAmountY = 2f
        val bobY = cy + bobAmountY * sin((elapsed * 2f) / 1_000f)
        rotation = swayRadians.toFloat()
        x = cx
        y = bobY.toFloat()
    }

    override fun doDispose() {
        timer.stop()
        timer.onTick.remove(timerListener)
        // Clearing this lets CloudSpawner choose this cloud again.
        cloud.animation = null
    }

    // Fades the clip in over the cloud, holds it, then fades back and disposes itself
    fun updateAlpha() {
        // Phases by elapsed ms: 0–2000 fades the clip in (at 1000 both alphas are 0.5), the image
        // stays hidden until 30000, 30000–32000 fades back, and after that the animation disposes
        // once.
        if (elapsed < 2000) {
            clipSet.visible = true
            val t = Interpolation.map(elapsed.toFloat(), 0f, 2000f, 0f, 1f)
            clipSet.alpha = t
            cloud.image.alpha = 1 - t
        } else if (elapsed > crossfadeStart) {
            val now = elapsed - crossfadeStart
            if (now < 2000) {
                val t = Interpolation.map(now, 0f, 2000f, 0f, 1f)
                clipSet.alpha = 1 - t
                cloud.image.alpha = t
            } else {
                cloud.image.alpha = 1f
                Logger.log("disposed", isDisposed)
                if (!isDisposed) dispose()
            }
        } else {
            clipSet.setColorTransform(colorTransform)
            cloud.image.alpha = 0f
        }
    }
}
