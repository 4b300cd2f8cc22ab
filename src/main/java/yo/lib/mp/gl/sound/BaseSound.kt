/*
 * Gives each ambient sound its loops, all registered with the shared context so that enabling,
 * disabling and disposing the context reaches them.
 */
package yo.lib.mp.gl.sound

import audio.LoopSound
import audio.SoundPool

/** One kind of ambient sound of a landscape, following what its [soundContext] reads. */
abstract class BaseSound(val soundContext: SoundContext) {
    /** Where the sound's one-shots play: heard only while the context is enabled. */
    val pool: SoundContext get() = soundContext

    /** A loop of [path] registered with the context. */
    protected fun createLoop(path: String): LoopSound =
        SoundPool.createLoop(soundContext.soundManager, path).also { soundContext.registerLoop(it) }

    /** Plays [loop] at [volume], pausing it while silent. */
    protected fun setLevel(loop: LoopSound, volume: Float) {
        loop.setVolume(volume)
        // A volume that is not above zero, NaN included, stops the loop instead of playing it
        // silently.
        loop.setPlaying(volume > 0f)
    }
}
