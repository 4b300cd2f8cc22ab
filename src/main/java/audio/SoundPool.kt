/*
 * Entry point for making a LoopSound, whose constructor is internal to the module.
 */
package audio

import sound.SoundManager

/** Makes the loops that sound contexts run. */
object SoundPool {
    fun createLoop(manager: SoundManager, path: String): LoopSound = LoopSound(manager, path)
}
