/*
 * Loads path.png as a texture and path.bin as a node tree, running both as child tasks of this
 * task list. Once both succeed it wraps them in a SpriteTree whose texture is named after the
 * path. If the renderer is aborting at init, the task cancels before adding any subtasks, and on
 * failure any loaded texture is disposed.
 */
package rs.lib.mp.pixi

import asset.AssetPath
import fb.DobTreeLoader
import fb.DobTreeTask
import fb.MpFbDisplayObject
import rs.core.task.TaskEvent

/**
 * Loads TextureTask (.png) and DobTreeTask (.bin)
 * from single asset and then assembles into SpriteTree
 *
 */
class SpriteTreeDiskLoadTask(renderer: Renderer, private val path: String, private val textureMode: Int) : SpriteTreeLoadTask(renderer) {
    private lateinit var textureLoadTask: TextureLoadTask
    private lateinit var dobTreeTask: DobTreeTask
    private var dobTreeRoot: MpFbDisplayObject? = null

    init {
        name = "SpriteTreeDiskLoadTask(), path=$path"
    }


    /**
     * textureMode and the shared flag are copied onto the texture task before it is added, so
     * setTreeShared has to be called before init for the flag to take effect.
     */
    override fun doInit() {
        if(renderer.abort) {
            cancel()
            return
        }
        val textureTask = TextureTaskFactory.create(renderer, AssetPath(path + ".png"))
        textureTask.textureMode = this.textureMode
        textureTask.shared = isTreeShared
        add(textureTask)
        textureLoadTask = textureTask
        val dobTreeTask = DobTreeLoader.load(AssetPath(path + ".bin"), "FbDisplayObject")
        add(dobTreeTask)
        this.dobTreeTask = dobTreeTask
    }

    /**
     * super runs first. isInitialized guards the failure path because doInit may have cancelled
     * before the texture task was assigned.
     */
    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if(!isStarted) return
        if (this.isSuccess) {
            dobTreeRoot = dobTreeTask.result as MpFbDisplayObject
            val texture = textureLoadTask.texture
            texture.name = path
            this.spriteTree = SpriteTree(texture, dobTreeRoot!!)
        } else {
            if(::textureLoadTask.isInitialized) textureLoadTask.texture?.dispose()
        }
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }
}
