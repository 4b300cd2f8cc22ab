/*
 * Public face of one Player; each call passes straight through to it.
 */
package sound

/** A sound its owner prepares, then starts and stops, reading how far it has played. */
class Sound internal constructor(manager: SoundManager, path: String) {
    private val player = Player(manager, path)

    fun setLooping(looping: Boolean) = player.setLooping(looping)

    fun setVolume(volume: Float) {
        player.volume = volume
    }

    /** Readies the sound, so that starting it plays at once. */
    fun prepare() = player.prepare()

    /**
     * Starting prepares first if needed, and stopping only pauses, so a later start resumes from
     * the paused position.
     */
    fun setPlaying(playing: Boolean) = if (playing) player.start() else player.pause()

    fun isPlaying(): Boolean = player.isPlaying

    /** Seconds into the sound. */
    fun getPosition(): Float = player.position / 1000f

    /**
     * Frees the player for good; later calls do nothing.
     */
    fun dispose() = player.release()
}
