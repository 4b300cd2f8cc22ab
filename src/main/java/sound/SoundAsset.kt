package sound

/** A sound asset named by its path, kept to be played later. */
class SoundAsset(val path: String)
