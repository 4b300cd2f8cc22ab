/*
 * Base for one sky layer: subclasses add display objects to the container and override the two
 * hooks. Listening follows whether the container is on stage. Layout runs lazily inside the
 * container's frame update whenever the sky has marked it invalid.
 */
package sky

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * One layer of a [Sky], shown once the sky adds it: its display objects go in [container], the
 * sky's size. While the container is on stage the part listens to the sky's model
 * ([setListening]); once its layout is invalidated, the next frame lays it out
 * ([updateBoltScale]).
 */
abstract class SkyPart(val sky: Sky) {
    val container: DisplayObjectContainer = PartContainer()

    val width: Float
        get() = sky.width
    val height: Float
        get() = sky.height

    /**
     * Starts true, so the first frame after creation lays the part out.
     */
    private var layoutInvalid = true

    fun getSkyModel(): SkyModel = sky.model

    fun addChild(ob: DisplayObject) = container.addChild(ob)

    fun removeChild(ob: DisplayObject) = container.removeChild(ob)

    fun invalidateLayout() {
        layoutInvalid = true
    }

    protected open fun setListening(value: Boolean) {}

    /** Lays the part out at the sky's size. */
    protected open fun updateBoltScale() {}

    private inner class PartContainer : DisplayObjectContainer() {
        override fun doStageAdded() = setListening(true)

        override fun doStageRemoved() = setListening(false)

        override fun frameUpdate(dt: Long) {
            if (layoutInvalid) {
                // Cleared before the layout call, so an invalidation made during layout schedules
                // another layout on the next frame.
                layoutInvalid = false
                updateBoltScale()
            }
            super.frameUpdate(dt)
        }
    }
}
