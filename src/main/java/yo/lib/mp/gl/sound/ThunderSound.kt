/*
 * Turns the thunder loop fully on or off by the context's thunderstorm flag on each update.
 */
package yo.lib.mp.gl.sound

/** The rumble of a thunderstorm, looping while the landscape has one. */
class ThunderSound(soundContext: SoundContext) : BaseSound(soundContext) {
    private val loop = createLoop("core/thunder_loop.ogg")

    fun update() = setLevel(loop, if (soundContext.thunderstorm) 1f else 0f)
}
