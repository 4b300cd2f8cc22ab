/*
 * Builds a Sound, since its constructor is internal to this module.
 */
package sound

/** Makes the [Sound]s their owners play themselves. */
object SoundFactory {
    fun create(manager: SoundManager, path: String): Sound = Sound(manager, path)
}
