/*
 * Holds a snapshot of the landscape's state for the sounds to read. update copies it from the
 * source and turns the wind speed into a windy flag, so it must run before the sounds' own
 * updates. The enabled flag gates both the registered loops and the one-shots. dispose silences
 * everything, disposes the timer and releases the loops.
 */
package yo.lib.mp.gl.sound

import audio.LoopSound
import sound.SoundManager
import time.Timer

/**
 * What the ambient sounds of one landscape share: the sound manager they play through, the timer
 * they schedule on, the landscape's state as of the last [update], and whether they may be heard
 * (the landscape plays). Registered loops and [play] sound only while enabled.
 */
class SoundContext(val soundManager: SoundManager, private val source: Source) {

    /** What the sounds read from the landscape; its context provides it. */
    interface Source {
        /** Degrees above the horizon; NaN when not known. */
        val sunElevation: Float

        /** Metres per second; NaN when not known. */
        val windSpeed: Float

        val isThunderstorm: Boolean

        /** 0 when dry to 1 in a downpour. */
        val rainIntensity: Float

        /** Whether a fire burns in the landscape (its chimney smokes). */
        val isFireOn: Boolean
    }

    var timer: Timer? = null
    var sunElevation = Float.NaN
        private set
    var windy = false
        private set
    var thunderstorm = false
        private set
    var rain = 0f
        private set
    var fire = false
        private set
    private var enabled = false
    private val loops = ArrayList<LoopSound>()

    /**
     * Throws IllegalStateException when no timer was set.
     */
    fun requireTimer(): Timer = checkNotNull(timer)

    /** Reads the landscape's state for the sounds updated after it. */
    fun update() {
        sunElevation = source.sunElevation
        // NaN fails the comparison, so an unknown wind speed reads as not windy; 5 m/s and above
        // is windy, 4.9 is not.
        windy = source.windSpeed >= WINDY_SPEED
        thunderstorm = source.isThunderstorm
        rain = source.rainIntensity
        fire = source.isFireOn
    }

    fun registerLoop(loop: LoopSound) {
        loops.add(loop)
        // A loop registered later takes the current state, so loops made before or after enabling
        // agree.
        loop.setEnabled(enabled)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        loops.forEach { it.setEnabled(enabled) }
    }

    /** Plays a one-shot through the sound manager while enabled (see [SoundManager.play]). */
    fun play(path: String, volume: Float, pan: Float, loop: Int) {
        // While disabled the one-shot is dropped, not queued.
        if (enabled) soundManager.play(path, volume, pan, loop)
    }

    /** Silences the context for good, cancels what its timer holds and releases its loops. */
    fun dispose() {
        enabled = false
        timer?.dispose()
        loops.forEach { it.dispose() }
        loops.clear()
    }

    private companion object {
        /** A moderate breeze. */
        const val WINDY_SPEED = 5f
    }
}
