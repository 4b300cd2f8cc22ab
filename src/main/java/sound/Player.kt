/*
 * Wraps one MediaPlayer that the manager opened, guarding every call with its prepared and
 * released state. A null media, from a file that could not be opened, makes every method a no-op.
 * Live players sit in the manager's set so that master volume changes reach them, and release
 * takes them out.
 */
package sound

import android.media.MediaPlayer
import rs.core.severe
import java.io.IOException
import kotlin.math.min

/**
 * One android.media player on an asset sound of a [SoundManager], at its own volume and stereo
 * pan scaled by the manager's master volume. A sound that can't be opened stays silent.
 */
internal class Player(private val manager: SoundManager, private val path: String) {
    private val media = manager.open(path)
    private var prepared = false
    private var released = false

    /** Names the sound in log lines. */
    var label = path

    var volume = 1f
        set(value) {
            field = value
            applyVolume()
        }

    /** -1 is left only, 1 right only. */
    var pan = 0f
        set(value) {
            field = value
            applyVolume()
        }

    val isPlaying: Boolean get() = media != null && !released && media.isPlaying

    /** Milliseconds into the sound. */
    val position: Int get() = if (media != null && prepared && !released) media.currentPosition else 0

    init {
        // Only players with media join the set, so a player whose file failed to open never
        // receives volume updates.
        if (media != null) manager.players.add(this)
    }

    fun prepare() {
        // A failed prepare leaves prepared false, so start stays silent and a later call tries to
        // prepare again.
        if (media == null || prepared || released) return
        try {
            media.prepare()
            prepared = true
            applyVolume()
        } catch (e: IOException) {
            severe("Sound $label: ${e.message}")
        }
    }

    fun start() {
        prepare()
        if (prepared && !released && !media!!.isPlaying) media.start()
    }

    fun pause() {
        if (isPlaying) media!!.pause()
    }

    fun setLooping(looping: Boolean) {
        if (media != null && !released) media.isLooping = looping
    }

    fun onComplete(action: () -> Unit) {
        media?.setOnCompletionListener { action() }
    }

    fun applyVolume() {
        if (media == null || released) return
        val level = volume * manager.masterVolume
        // Example: volume 0.5 times master 1 gives a level of 0.5. With pan 0.5, left is 0.5×0.5 =
        // 0.25 and right is 0.5×1 = 0.5. Clamping keeps each channel within 0..1.
        media.setVolume((level * min(1f, 1f - pan)).coerceIn(0f, 1f), (level * min(1f, 1f + pan)).coerceIn(0f, 1f))
    }

    fun release() {
        if (media == null || released) return
        // Marked released first, so the guards keep every later call away from the freed player.
        released = true
        manager.players.remove(this)
        media.release()
    }
}
