/*
 * Lets the owner of a playing sound stop it.
 */
package sound

/** A sound that is playing, which its owner can stop. */
interface SoundHandle {
    fun stop()
}
