/*
 * Shares one set of walk frames among several users and counts how many currently hold them.
 */
package source

import rs.lib.mp.pixi.TextureRegion

/**
 * The frames of an animal's walk, cut from its texture atlas. Each horse shown takes a use of it
 * with [frames] and gives it back with [release]; [dispose] lets the frames go.
 */
class VectorSource(private var frames: Array<Frame>) {
    /** Told when a requested source is ready; null when its atlas failed to load. */
    interface Callback {
        fun onSourceReady(source: VectorSource?)
    }

    /** One frame of the walk: the regions it draws. */
    class Frame(private val textures: Array<TextureRegion>) {
        fun textures(): Array<TextureRegion> = textures
    }

    /** How many horses show these frames. */
    var useCount = 0
        private set

    fun frames(): Array<Frame> {
        // Every call counts as a new use, so each call must be paired with one release.
        useCount++
        return frames
    }

    fun release() {
        useCount--
    }

    fun dispose() {
        // Ignores useCount; later calls to frames() return an empty array.
        frames = emptyArray()
    }
}
