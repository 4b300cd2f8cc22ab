/*
 * Central audio entry point: it opens asset sounds as MediaPlayers for the Player wrappers and
 * keeps the set of live players so that a master volume change reaches all of them. The play
 * methods set up a new channel on every call. playAt defers that play to the calling thread's
 * controller, and load ties a loop to a sound context.
 */
package sound

import android.content.Context
import android.media.MediaPlayer
import audio.SoundChannel
import base.App
import rs.core.severe
import rs.core.thread.ThreadController
import yo.lib.mp.gl.sound.SoundContext
import java.io.IOException

/**
 * The app's sound output: plays the app's asset sounds (paths such as "village/knock.ogg"; a path
 * without an extension names an .ogg) through android.media players, each at its own volume and
 * pan, all scaled by one master volume.
 */
class SoundManager(private val context: Context) {
    internal var masterVolume = 1f
        private set
    internal val players = HashSet<Player>()

    /** The master volume, 0 to 1; 0 mutes every sound. */
    fun setVolume(volume: Float) {
        masterVolume = volume
        // Reapplies at once, so sounds that are already playing change volume too.
        players.forEach { it.applyVolume() }
    }

    /** Plays [path] once (and [loop] more times, -1 forever) at [volume] and stereo [pan], -1 to 1. */
    fun play(path: String, volume: Float, pan: Float, loop: Int = 0) {
        createChannel(path).apply {
            setVolume(volume)
            setPan(pan)
            setRepeatCount(loop)
            play()
        }
    }

    fun play(path: String, loop: Boolean, volume: Float) {
        createChannel(path).apply {
            setVolume(volume)
            // true becomes -1, which repeats endlessly; false plays once.
            setRepeatCount(if (loop) -1 else 0)
            play()
        }
    }

    /** Plays [path] as [play] does, [startPosition] ms from now. */
    fun playAt(startPosition: Long, path: String, loop: Boolean, volume: Float) {
        // Needs a thread controller on the calling thread, otherwise checkNotNull throws. The play
        // then runs on that thread after the delay.
        checkNotNull(ThreadController.current()).postDelayed({ play(path, loop, volume) }, startPosition)
    }

    fun createChannel(path: String): SoundChannel = SoundChannel(this, path)

    /** A loop of [path] that sounds only while [soundContext] is enabled. */
    fun load(soundContext: SoundContext, path: String): SoundLoop {
        val loop = audio.SoundPool.createLoop(this, path)
        soundContext.registerLoop(loop)
        return SoundLoop(loop)
    }

    /**
     * Only records the path; nothing is opened or played here.
     */
    fun getSound(path: String): SoundEvent = SoundEvent(path)

    /** A player on the asset [path], or null (logged) when the file can't be opened. */
    internal fun open(path: String): MediaPlayer? {
        // Only the last path segment is checked, so a dot in a folder name does not count:
        // "a.b/knock" opens "a.b/knock.ogg".
        val file = if ('.' in path.substringAfterLast('/')) path else "$path.ogg"
        val media = MediaPlayer()
        return try {
            // The asset descriptor is closed once the data source has been set.
            context.assets.openFd(file).use { media.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            media
        } catch (e: IOException) {
            severe("Sound $file: ${e.message}")
            // The failed player is released so that no native player is left behind.
            media.release()
            null
        } catch (e: IllegalArgumentException) {
            severe("Sound $file: ${e.message}")
            media.release()
            null
        }
    }

    companion object {
        /** The app's one sound manager. */
        val instance: SoundManager by lazy { SoundManager(App.getInstance()) }
    }
}
