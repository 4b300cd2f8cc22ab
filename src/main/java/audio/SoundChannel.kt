/*
 * Plays an asset sound a set number of extra times. Each completion either restarts the player and
 * counts one repeat down, or releases the player when none are left. Settings belong before play,
 * and stop releases the player at once.
 */
package audio

import sound.Player
import sound.SoundHandle
import sound.SoundManager

/**
 * One playing of an asset sound: volume, stereo pan and repeats are set before [play]; the player
 * is released when the last repeat finishes or on [stop].
 */
class SoundChannel internal constructor(manager: SoundManager, path: String) : SoundHandle {
    private val player = Player(manager, path)
    private var repeats = 0

    init {
        player.onComplete {
            // With a repeat count of 2 the sound plays three times: the first two completions see
            // 2 and then 1 and restart, and the third sees 0 and releases.
            if (repeats > 0) {
                repeats--
                player.start()
            } else {
                player.release()
            }
        }
    }

    /** Names the channel in log lines. */
    fun setName(name: String) {
        player.label = name
    }

    fun setVolume(volume: Float) {
        player.volume = volume
    }

    /** -1 is left only, 1 right only. */
    fun setPan(pan: Float) {
        player.pan = pan
    }

    /** How many more times the sound plays after the first; -1 repeats it until stopped. */
    fun setRepeatCount(count: Int) {
        repeats = count
        player.setLooping(count < 0)
    }

    fun play() = player.start()

    override fun stop() = player.release()
}
