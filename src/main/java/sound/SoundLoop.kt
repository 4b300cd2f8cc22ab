/*
 * Tracks whether the owner has started the loop and whether it is switched on, and plays it only
 * while both are true.
 */
package sound

import audio.LoopSound

/**
 * A loop its owner starts with [play] and may switch off and on again; it sounds only while also
 * its sound context is enabled (see [SoundManager.load]).
 */
class SoundLoop internal constructor(private val loop: LoopSound) {
    private var started = false
    private var enabled = true

    fun play() {
        started = true
        loop.setPlaying(enabled)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        // Enabling before play keeps the loop silent; play then starts it.
        loop.setPlaying(started && enabled)
    }

    fun setVolume(volume: Float) = loop.setVolume(volume)

    /** -1 is left only, 1 right only. */
    fun setPan(pan: Float) = loop.setPan(pan)

    fun dispose() = loop.dispose()
}
