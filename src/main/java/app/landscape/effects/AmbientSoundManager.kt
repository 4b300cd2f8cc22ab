/*
 * Builds one shared SoundContext from the landscape context's sound manager and creates the wind,
 * thunder, water, farm animal and fire sounds, plus a looping sound, on top of it. After start, a
 * listener on the landscape context's change signal refreshes the context and then every sound.
 * This happens when a delta marks everything, the landscape, or all of the weather as changed.
 * start must be called for any sound to react. dispose removes that listener before releasing the
 * wind sound, the context and the loop. setEnabled only forwards to the context.
 */
package app.landscape.effects

import audio.LoopSound
import audio.SoundPool
import rs.core.event.Event
import rs.core.event.SignalListener
import time.Timer
import wind.WindModel
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.sound.FireSound
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.ThunderSound
import yo.lib.mp.gl.sound.WaterSound
import yo.lib.mp.gl.sound.WindSound

class AmbientSoundManager(
    private val landscapeContext: LandscapeContext,
    windModel: WindModel
) {

    private val soundContext: SoundContext
    private val windSound: WindSound
    private val thunderSound: ThunderSound
    val waterSound: WaterSound
    private val farmAnimalSound: FarmAnimalSound
    private val fireSound: FireSound
    private val loopSound: LoopSound
    private val deltaListener = SignalListener<Event> { value ->
        val delta = value.data as LandscapeContextDelta
        // Partial weather deltas, where weather.all is not true, fall through and leave the sounds
        // untouched.
        when {
            delta.all || delta.landscape -> updateSounds()
            delta.weather?.all == true -> updateSounds()
        }
    }

    init {
        // checkNotNull throws IllegalStateException when the landscape context has no sound
        // manager, so construction fails early.
        val holder = checkNotNull(landscapeContext.soundManager)
        soundContext = SoundContext(holder, landscapeContext)
        windSound = WindSound(soundContext, windModel)
        val pool = checkNotNull(landscapeContext.soundManager)
        // The timer is set before the farm animal sound is built; that sound later schedules its
        // tasks through requireTimer.
        soundContext.timer = Timer()
        thunderSound = ThunderSound(soundContext)
        waterSound = WaterSound(soundContext)
        farmAnimalSound = FarmAnimalSound(soundContext)
        fireSound = FireSound(soundContext)
        loopSound = SoundPool.createLoop(pool, "core/naked_loop.ogg")
        loopSound.setLandscapeName(this.landscapeContext.getLandscape().getName())
        soundContext.registerLoop(loopSound)
        windSound.setLandscapeName(this.landscapeContext.getLandscape().getName())
    }

    private fun updateSounds() {
        // The context is refreshed first so each sound reads current values, such as sunElevation,
        // during its own update.
        soundContext.update()
        windSound.update()
        thunderSound.update()
        waterSound.update()
        farmAnimalSound.update()
        fireSound.update()
    }

    fun dispose() {
        landscapeContext.onChange.remove(deltaListener)
        windSound.dispose()
        soundContext.dispose()
        loopSound.dispose()
    }

    fun setEnabled(enabled: Boolean) {
        soundContext.setEnabled(enabled)
    }

    fun start() {
        // The listener is added before the first update, so a change arriving after start is never
        // missed.
        landscapeContext.onChange.add(deltaListener)
        updateSounds()
    }
}
