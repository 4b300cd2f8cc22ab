/*
 * Makes the landscape container the root part's container, so the parts look up display objects by
 * name among the landscape's children. attachRoot and detachRoot attach and detach the root
 * directly and mark it attached, apart from any parent part.
 */
package app.gesture.scroll

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * The root of a landscape's parts: the content of its [view]. Its container is the landscape
 * itself, so the parts find their named display objects there; its model is the view.
 */
class ViewContentPart(private val view: LandscapeView) : LandscapePart(view.landscape, null) {
    init {
        setContainer(view.landscape)
    }

    /**
     * null when the view is not an ActorView.
     */
    override fun getModel(): ActorView? = view as? ActorView

    /**
     * A null name finds nothing, with no search made.
     */
    override fun findDobNamed(s: String?): DisplayObject? = s?.let { DisplayUtil.findChild(getContainer(), it) }

    /** Counts the root as started and attached, and attaches its ready children. */
    fun attachRoot() {
        // Both flags are set before the children attach, so they see a root that already counts as
        // attached.
        started = true
        attached = true
        attachChildren()
    }

    fun detachRoot() {
        detachChildren()
        attached = false
    }
}
