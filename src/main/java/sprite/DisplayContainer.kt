package sprite

import app.gesture.scroll.LandscapePart
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil

/**
 * A group of parts with no picture of its own: its children's pictures go in its parent's
 * container. They are drawn from the art of [folder] (the season's), through [filter] (null: none);
 * the groups they are placed in ("pond_water" of "pond_water/water_part") are made where the art
 * hasn't them.
 */
class DisplayContainer : LandscapePart() {
    var filter: String? = null
        private set
    var folder: String? = null
        private set

    fun setFilter(value: String?) {
        filter = value
    }

    fun setFolder(value: String?) {
        folder = value
    }

    override fun beforeAttach() {
        val container = getContainer()
        for (child in children) {
            val group = child.getPartPath()?.substringBefore('/', "") ?: continue
            if (group.isEmpty() || DisplayUtil.findChild(container, group) != null) continue
            container.addChild(DisplayObjectContainer().apply { name = group })
        }
    }
}
