/*
 * Each read and write goes straight to the options storage; an unset volume reads as full, 1.
 */
package yo.lib.mp.model.options

import yo.core.options.OptionsStorage

/** The app's sound volume, 0 to 1. */
object SoundOptions {
    var volume: Float
        get() = OptionsStorage.getFloat("sound_volume", 1f)
        set(value) = OptionsStorage.setFloat("sound_volume", value)
}
