/*
 * A base task list that holds the SpriteTree a subclass builds and disposes that tree along with
 * itself. Subclasses read the shared flag when they set up their child tasks.
 */
package rs.lib.mp.pixi

import rs.core.task.TaskList

abstract class SpriteTreeLoadTask(protected val renderer: Renderer) : TaskList() {
    private var treeShared = false
    var spriteTree: SpriteTree? = null

    val isTreeShared: Boolean
        get() = this.treeShared

    val requireSpriteTree: SpriteTree
        get() = checkNotNull(spriteTree)

    /**
     * The tree is disposed before the base task, which also disposes the tree's texture.
     */
    override fun doDispose() {
        if (spriteTree != null) {
            spriteTree!!.dispose()
        }
        spriteTree = null
        super.doDispose()
    }

    fun setTreeShared(value: Boolean) {
        treeShared = value
    }
}
