/*
 * Sets the rain loop's volume to the rain intensity, clamped to 0..1, on each update.
 */
package yo.lib.mp.gl.sound

/** The sound of falling rain, as loud as the rain is heavy. */
class WaterSound(soundContext: SoundContext) : BaseSound(soundContext) {
    private val loop = createLoop("core/rain_loop.ogg")

    fun update() = setLevel(loop, soundContext.rain.coerceIn(0f, 1f))
}
