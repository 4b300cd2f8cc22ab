package sound

/** A sound of the [SoundManager] named by its asset path, kept to be played later. */
class SoundEvent(val path: String)
