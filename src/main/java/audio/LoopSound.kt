/*
 * Wraps a looping asset player that sounds only while two flags both hold: the owner's playing
 * flag, true from the start, and the context's enabled flag, false from the start. Each setter
 * stores its flag and then re-evaluates both, so a new loop stays silent until its context enables
 * it.
 */
package audio

import sound.Player
import sound.SoundManager

/**
 * A looping asset sound. It sounds while its owner lets it play (it does until told otherwise) and
 * the sound context it is registered with is enabled.
 */
class LoopSound internal constructor(manager: SoundManager, path: String) {
    private val player = Player(manager, path).apply { setLooping(true) }
    private var playing = true
    private var enabled = false

    /** Names the loop, in log lines, after the landscape it plays for. */
    fun setLandscapeName(name: String) {
        player.label = "${player.label} ($name)"
    }

    fun setVolume(volume: Float) {
        player.volume = volume
    }

    /** -1 is left only, 1 right only. */
    fun setPan(pan: Float) {
        player.pan = pan
    }

    fun setPlaying(playing: Boolean) {
        this.playing = playing
        update()
    }

    /** Set by the sound context the loop is registered with. */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        update()
    }

    /**
     * This runs on every flag change, so start or pause is sent even when the outcome has not
     * changed.
     */
    private fun update() = if (playing && enabled) player.start() else player.pause()

    fun dispose() = player.release()
}
