/*
 * Holds a landscape's sky layers in drawing order and shares its size with them.
 */
package sky

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * The sky of a landscape: a display container of its parts' containers, [width] x [height]
 * pixels; [model] is what they show.
 */
class Sky(val model: SkyModel) : DisplayObjectContainer() {
    var width = 0f
        private set
    var height = 0f
        private set

    private val parts = ArrayList<SkyPart>()

    /** Shows [part], on top of the parts before it. */
    fun add(part: SkyPart) {
        parts.add(part)
        addChild(part.container)
    }

    /** The parts are laid out again at the new size. */
    fun setSize(width: Float, height: Float) {
        this.width = width
        this.height = height
        // Only flags each part; each part reads the new size and lays itself out on its next
        // frame.
        parts.forEach { it.invalidateLayout() }
    }
}
