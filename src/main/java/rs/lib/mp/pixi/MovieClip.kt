/*
 * Shows one frame of an array at a time by swapping the image's texture region.
 */
package rs.lib.mp.pixi

/** An image that shows one of several frames at a time, the first one to begin with. */
open class MovieClip(val frames: Array<TextureRegion>) : ImageDisplayObject(frames[0]) {
    var currentFrame = 0
        private set

    fun setFrame(index: Int) {
        // index must lie within frames; currentFrame is stored before the region is swapped.
        currentFrame = index
        updateRegion(frames[index])
    }
}
