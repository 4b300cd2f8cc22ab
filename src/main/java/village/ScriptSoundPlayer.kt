/*
 * Plays sounds for a scripted spine actor and pans and attenuates each channel by where the actor
 * stands. Every play method goes through playSound, which sets pan and volume before starting, so
 * a sound starts already placed. Looping sets the repeat count to -1, otherwise 0. Delayed plays
 * post the work to the diagnostics thread controller and create the channel only when the delay
 * ends.
 */
package village

import audio.SoundChannel
import geom.EaseUtil
import geom.Vec2
import landscape.spine.SpineActor
import nav.Diagnostics
import sound.SoundAsset
import sound.SoundEvent
import sound.SoundHandle
import sound.SoundLoop
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class ScriptSoundPlayer(private val script: ScriptSpineActor) {
    private val spine: SpineActor get() = script.spine

    fun playPath(path: String, loop: Boolean = false, volume: Float = 1f): SoundChannel {
        val sound = script.gameContext.soundManager.createChannel(path)
        playSound(sound, loop, volume)
        return sound
    }

    fun playSound(sound: SoundChannel, loop: Boolean = false, volume: Float = 1f) {
        updatePanAndVolume(sound, volume)
        sound.setRepeatCount(if (loop) -1 else 0)
        sound.play()
    }

    /** Plays the sound file [path] (as [playPath]). */
    fun play(path: String, loop: Boolean = false, volume: Float = 1f): SoundChannel = playPath(path, loop, volume)

    fun playSound(path: String, volume: Float = 1f): SoundChannel = playPath(path, false, volume)

    /** Plays the sound file [path] once after [delay] ms. */
    fun playDelayed(delay: Long, path: String) = playPathDelayed(delay, path, false, 1f)

    fun playPathDelayed(delay: Long, path: String, loop: Boolean, volume: Float) {
        // checkNotNull throws at once if no thread controller is registered, before anything is
        // posted.
        val threadController = checkNotNull(Diagnostics.getThreadController())
        threadController.postDelayed({ playPath(path, loop, volume) }, delay)
    }

    fun playVillageSound(name: String, loop: Boolean = false, volume: Float = 1f): SoundChannel {
        val context = script.gameContext
        // Village sounds are looked up under "village/", but the channel is named by the bare
        // name.
        val sound = context.soundManager.createChannel("village/" + name)
        sound.setName(name)
        playSound(sound, loop, volume)
        return sound
    }

    fun playVillageSoundDelayed(delay: Long, name: String, loop: Boolean = false) {
        val threadController = checkNotNull(Diagnostics.getThreadController())
        threadController.postDelayed({  playVillageSound(name, loop) }, delay)
    }

    /** A channel of the sound file [path], to play ([play]). */
    fun createSound(path: String): SoundChannel = script.gameContext.soundManager.createChannel(path)

    fun play(sound: SoundChannel) = playSound(sound)

    fun play(sound: SoundEvent): SoundChannel = playPath(sound.path)

    fun play(sound: SoundAsset): SoundChannel = playPath(sound.path)

    /** Pans and attenuates [sound] where the actor is ([updatePanAndVolume]). */
    fun positionSound(sound: SoundChannel) = updatePanAndVolume(sound)

    /** Keeps [sound] panned and attenuated where the actor is now. */
    fun update(sound: SoundHandle) = updatePanAndVolume(sound as SoundChannel)

    /**
     * The channel's setters are passed in so one calculation serves both channels and loops
     * (updateLoop).
     */
    fun updatePanAndVolume(sound: SoundChannel, volume: Float = 1f) = applyPanAndVolume(volume, sound::setPan, sound::setVolume)

    /** Pans and attenuates the loop [loop] as [updatePanAndVolume] does a sound. */
    fun updateLoop(loop: SoundLoop) = applyPanAndVolume(1f, loop::setPan, loop::setVolume)

    private fun applyPanAndVolume(volume: Float, setPan: (Float) -> Unit, setVolume: (Float) -> Unit) {
        val global = script.container.localToGlobal(Vec2(spine.x, spine.y))
        val viewportWidth = script.landscapeView.width
        // Maps the actor's screen x to a pan of -1 at the left edge and 1 at the right. For
        // example, global x 300 in a 600-wide view gives 300 / 600 * 2 - 1 = 0.
        val pan = global.data[0] / viewportWidth * 2 - 1
        // Volume is the caller's volume halved, times exp(-|pan|) (about 0.37 at an edge), times a
        // depth factor (1 up to world z 740, about 0.37 at z 1240), times an EaseUtil falloff of
        // the actor's distance from the landscape's middle as a fraction of its width.
        var newVolume =
                exp(-abs(pan).toDouble()).toFloat() *
                        volume *
                        0.5f *
                        exp(-max(spine.worldZ - 740, 0f) / 500).toFloat() *
                        EaseUtil.falloff(abs(spine.x / spine.landscape.view.width - 0.5f), 0.65f, 0.5f)
        // Pan is clamped because an actor off screen yields values past ±1. The volume above is
        // passed on unclamped.
        setPan(min(max(pan, -1f), 1f))
        setVolume(newVolume)
    }

}
