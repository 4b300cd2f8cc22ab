/*
 * Turns a landscape part into a holder for other parts. Before attaching, it fills its container
 * with its preloaded art and creates any group containers that its children's paths name but the
 * art lacks. The art comes from the preload task, which exists only when a folder is set.
 */
package sprite

import app.gesture.scroll.LandscapePart
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask

/**
 * A group of parts with no picture of its own: its children's pictures go in its parent's
 * container. They are drawn from the art of [folder] (the season's: the sprite tree
 * `<landscape folder>/<folder>`, whose root's children are put in that container), through
 * [filter] (null: none); the groups they are placed in ("pond_water" of "pond_water/water_part")
 * are made where the art hasn't them.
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

    private var artTask: SpriteTreeDiskLoadTask? = null

    override fun createPreloadTask(): Task2? =
        folder?.let { SpriteTreeDiskLoadTask(getRenderer(), landscape.dirPath + "/" + it, 4).also { task -> artTask = task } }

    override fun beforeAttach() {
        val container = getContainer()
        // Copies the list first, so the loop is unaffected if addChild changes the root's
        // children.
        artTask?.spriteTree?.getRoot()?.let { art -> art.children.toList().forEach(container::addChild) }
        for (child in children) {
            // Only the text before the first '/' counts, and a path with no '/' yields an empty
            // group and is skipped. Two children of one group share a single container, since the
            // second finds the one made for the first.
            val group = child.getPartPath()?.substringBefore('/', "") ?: continue
            if (group.isEmpty() || DisplayUtil.findChild(container, group) != null) continue
            container.addChild(DisplayObjectContainer().apply { name = group })
        }
    }
}
