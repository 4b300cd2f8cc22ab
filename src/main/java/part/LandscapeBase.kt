/*
 * Sets its distance when constructed, adds actors as children and calls the buildLayout hook from
 * onInitialize. The bounds are a fixed 2000 by 960 area, and the root owns one Rig.
 */
package part

import app.gesture.scroll.LandscapePart
import node.Rig
import rs.lib.mp.pixi.TextureBounds

/**
 * A scene of a landscape, [path] in its container, at [distance]: its things (garlands, clock...)
 * are its parts ([addActor]) and its layout is a rig of named points (root.rig), which a subclass
 * builds ([buildLayout]) once the scene is among the landscape's parts.
 */
open class LandscapeBase(path: String, distance: Float) : LandscapePart(path) {
    /** The scene's area, in landscape units. */
    val bounds = TextureBounds(0f, 0f, 2000f, 960f)

    val root = Root()

    /** The scene's scale: the landscape's. */
    val baseScale: Float
        get() = getScale()

    init {
        setDistance(distance)
    }

    fun addActor(part: LandscapePart) = addChild(part)

    override fun onInitialize() {
        // A subclass that overrides onInitialize must keep this call, or its layout is never
        // built.
        buildLayout()
    }

    protected open fun buildLayout() {}

    /** The top of the scene's layout. */
    class Root {
        val rig = Rig()
    }
}
