/*
 * Plays random farm animal sounds through a self-rescheduling chain of delayed tasks on the sound
 * context's timer. update chooses an upper bound for the pause: 200 s when sunElevation is below
 * zero, otherwise 20 s. Whenever that bound changes, update cancels the pending task and schedules
 * a new one. scheduleSound picks hen, cow, rooster or goat from weighted choices that depend on
 * sunElevation and wind, with a volume from 0.4 to 1.0. Each SoundTask plays its sound with a
 * random pan and then calls scheduleSound again, so the chain keeps running until a task is
 * canceled.
 */
package app.landscape.effects

import collection.Playlist
import random.randomFloat
import random.randomInt
import strings.formatNumber
import time.DelayedTask
import yo.lib.mp.gl.sound.BaseSound
import yo.lib.mp.gl.sound.SoundContext
import kotlin.random.Random

/**
 * Plays farm animal sound effects (hen, cow, rooster, goat).
 */
class FarmAnimalSound(soundContext: SoundContext) : BaseSound(soundContext) {
    private var playing = false
    private var currentHandle: DelayedTask? = null
    // upper bound of the delay between sounds in seconds, NaN until the first update
    private var lastVolume = Float.NaN

	/**
	 * One scheduled playback; it clears the owner's handle first so a later update does not cancel
	 * a task that already ran.
	 */
	private class SoundTask(val m: FarmAnimalSound, val sound: String, val volume: Float, delay: Long) : DelayedTask(delay) {

        override fun run(isCanceled: Boolean) {
			m.currentHandle = null
            if (isCanceled) return
            val p = randomFloat(-1f, 1f)
			m.pool.play("core/" + this.sound, this.volume, p, 0)
			// Rescheduling here is what keeps the chain going; a canceled task returns above and
			// ends it.
			m.scheduleSound()
		}
	}

	private fun makeHenSoundName(henAssigned: BooleanArray): String {
		val name = "hen-" + formatNumber(randomInt(1, 4))
		henAssigned[0] = true
        return name
	}
	
	private fun makeMooSoundName(): String {
		val name = "moo_far-" + formatNumber(randomInt(1, 3))
		return name
		
	}
	
	private fun makeRoosterSoundName(): String {
		val name = "rooster_far-" + formatNumber(randomInt(1, 3))
		return name
	}

	private fun makeGoatSoundName(): String {
		return "goat_far"
	}

    private fun scheduleSound() {
        val f = Random.Default
        val volume = 0.4f + 0.6f * f.nextFloat()
        val c: SoundContext = this.soundContext
        val timeToSunriseH = c.sunElevation
        val windy = c.windy

		var roosterWeight = 0f
		// With windy true and the value at 3, rooster weight is 2; at 0 or below it is 0, and hen
		// and goat weights also drop to 0, leaving only moo.
		if (windy && (timeToSunriseH > 0 && timeToSunriseH < 5)) {
			roosterWeight = 2f
		} else if (!(timeToSunriseH <= 0)) {
			roosterWeight = 0.2f
		}

        // One-element array that the hen lambda sets, so the code below can tell whether a hen was
        // chosen.
        val henAssigned = BooleanArray(1)
        val worldSoundName: () -> String = when (this.playing) {
            true -> {
				// follow up on the previously assigned hen sound
				{ makeHenSoundName(henAssigned) }
			}
			else -> {
                val h_worldSoundPlaylist = Playlist(
                    (when {
                        timeToSunriseH > 0 -> 0.5f
                        else -> 0f
                    }) to { makeHenSoundName(henAssigned) },
		            0.2f to { makeMooSoundName() },
					roosterWeight to { makeRoosterSoundName() },
		            (when {
		                timeToSunriseH > 0 -> 0.1f
		                else -> 0f
		            }) to { makeGoatSoundName() },
                )
       			// pick returns an untyped entry, so the chosen name factory is cast back to a
       			// lambda.
       			@Suppress("UNCHECKED_CAST")
       			h_worldSoundPlaylist.pick() as () -> String
			}
        }


		val name = worldSoundName()
		// after a hen sound, the next sound is a hen again after a short pause with a 50% chance
        playing = when {
		    henAssigned[0] && f.nextFloat() < 0.5f -> true
			else -> false
		}

		// upper bound of the delay in seconds
		val length = when {
			playing -> 1f
			else -> this.lastVolume
		}

		// Delay in milliseconds: with a 20 s bound and nextFloat 0.5 it is 10000 ms; while a hen
		// follow-up is pending the bound is 1 s.
		val v = 1000f * length * f.nextFloat()
        val handle = SoundTask(this, name, volume, v.toLong())
		this.soundContext.requireTimer().schedule(handle)
		this.currentHandle = handle
    }

	fun update() {
		val v = if (this.soundContext.sunElevation < 0f) 200f else 20f
		// An unchanged bound returns here, so the pending sound keeps its schedule; the first call
		// always passes because NaN never equals v.
		if (this.lastVolume == v) return
		this.lastVolume = v
		this.currentHandle?.let { 
            this.soundContext.requireTimer().cancel(it) 
        }
		if (!v.isNaN()) {
			scheduleSound()
		}
	}
}
