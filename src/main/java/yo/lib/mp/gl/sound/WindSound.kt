/*
 * Scales the wind loop's volume by the wind's strength on each update and passes the landscape's
 * name on to the loop.
 */
package yo.lib.mp.gl.sound

import kotlin.math.abs

/** The wind's loop, louder the stronger the landscape's wind blows, full at 20 m/s. */
class WindSound(soundContext: SoundContext, private val windModel: Wind) : BaseSound(soundContext) {

    /** The landscape's wind; its wind model provides it. */
    interface Wind {
        /** Metres per second, signed by direction. */
        val wind: Float
    }

    private val loop = createLoop("core/wind_loop.ogg")

    fun setLandscapeName(name: String) = loop.setLandscapeName(name)

    /**
     * The sign is dropped: -10 m/s gives 0.5, and 30 m/s is capped at 1.
     */
    fun update() = setLevel(loop, (abs(windModel.wind) / 20f).coerceAtMost(1f))

    fun dispose() = loop.dispose()
}
