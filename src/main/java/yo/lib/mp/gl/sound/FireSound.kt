/*
 * Turns the fire loop fully on or off by the context's fire flag on each update.
 */
package yo.lib.mp.gl.sound

/** The crackle of the landscape's fire, looping while it burns. */
class FireSound(soundContext: SoundContext) : BaseSound(soundContext) {
    private val loop = createLoop("core/fire_loop.ogg")

    fun update() = setLevel(loop, if (soundContext.fire) 1f else 0f)
}
