/*
 * Loads a Spine object on the renderer's thread and stores it in obj; the object is built from an
 * atlas, one or more skeleton files and a PNG texture. Each task registers in the shared
 * loadingObjects map under a hash of manager, atlas and skeleton paths. A later request from the
 * same renderer then waits on or copies that result instead of reading the files again. A child
 * TaskList loads the files, and its finish callback checks the data, builds the SpineObject and
 * attaches the texture.
 */
package rs.lib.mp.spine

import file.BinaryFileLoadTask
import file.FileLoaderFactory
import logging.Logger
import nav.DebugFlags
import nav.Diagnostics
import rs.core.log
import rs.core.severe
import rs.core.task.ManualTask
import rs.core.task.TaskList
import rs.lib.mp.pixi.Renderer

class SpineLoadTask(var renderer: Renderer, private val spineManager: Long, var folder: String, var atlasPath: String, var skelPaths: Array<String>) : TaskList() {
    var obj: SpineObject? = null
    var texturePath: String = atlasPath

    /**
     * The copy gets the same texture instance as the source object; the texture is not copied.
     */
    private fun copyObject(task: SpineLoadTask) {
        task.obj?.let { otherObj ->
            obj = otherObj.copy()
            obj?.texture = otherObj.texture
        }
    }

    override fun doAfterFinish() {
        super.doAfterFinish()
        log("[${renderer.name}] SpineLoadTask.doFinish(), skel=${skelPaths[0]}")
    }

    override fun doInit() {
        // All work runs on the renderer thread, but loadingObjects is shared between renderers, so
        // every access to the map is synchronized.
        renderer.threadController.post {
            Diagnostics.logCall()
            log("[${renderer.name}] SpineLoadTask.doInit(mgr=$spineManager) skel=${skelPaths[0]}")
            val hash = SpineObject.getHash(spineManager, atlasPath, skelPaths.toList())
            // Another task is already loading the same object, reuse its result
            val task = synchronized(loadingObjects) { loadingObjects[hash] }
            if (task != null) {
                // A cancelled holder is not reused; this task then loads on its own and replaces
                // it in the map.
                // Only a load of this renderer is reused: another's (a view since gone, whose
                // thread runs no more) may never finish, or its object was disposed with it.
                if (!task.isCancelled && task.renderer === renderer) {
                    if (task.isFinished) {
                        copyObject(task)
                    } else {
                        // The ManualTask keeps this TaskList unfinished until the other load ends.
                        // done() runs only after a successful copy, and a cancelled source cancels
                        // this task instead.
                        val wait = ManualTask()
                        add(wait)
                        wait.start()
                        task.onFinishSignal.subscribe {
                            if (task.isCancelled) {
                                cancel()
                            } else {
                                copyObject(task)
                                wait.done()
                            }
                        }
                    }
                    return@post
                }
            }
            // Zip archives get a colon before the entry path and plain folders a slash; for
            // example, folder "a.zip" with atlas "x" gives "a.zip:x.atlas".
            val folder = if (this.folder.endsWith(".zip")) this.folder + ":" else this.folder + "/"
            val loadTask = TaskList()
            // The atlas must be child 0 and the texture the last child, because the finish
            // callback reads the children by index.
            loadTask.add(FileLoaderFactory.create(folder + atlasPath + ".atlas"))
            for (path in skelPaths) {
                loadTask.add(FileLoaderFactory.create(folder + path))
            }
            val textureLoadTask = renderer.textureManager.loadBitmapTexture(renderer, folder + texturePath + ".png", 12)
            loadTask.add(textureLoadTask)
            loadTask.setOnFinishCallbackFun {
                // Removing the entry stops later requests from reusing a cancelled load, and
                // cancelling this task lets waiting tasks see isCancelled.
                if (loadTask.isCancelled) {
                    synchronized(loadingObjects) { loadingObjects.remove(hash) }
                    cancel()
                    return@setOnFinishCallbackFun
                }
                if (!loadTask.isSuccess) {
                    synchronized(loadingObjects) { loadingObjects.remove(hash) }
                    return@setOnFinishCallbackFun
                }
                if (!loadTask.isFinished) {
                    Logger.instance.logException(IllegalStateException("Spine task is not finished"))
                    cancel()
                    return@setOnFinishCallbackFun
                }
                // The object is not built, and an exception is logged, if the renderer's thread
                // controller was disposed by the time the files finished loading.
                if (renderer.threadController.isDisposed) {
                    Logger.instance.logException(IllegalStateException("Renderer disposed already unexpectedly"))
                    cancel()
                    return@setOnFinishCallbackFun
                }
                val atlasLoadTask = loadTask.children[0] as BinaryFileLoadTask
                val atlasData: ByteArray? = atlasLoadTask.readBytes()
                val skelData: ArrayList<ByteArray> = ArrayList()
                var size = loadTask.children.size
                // Skeleton files follow the atlas, the texture task comes last
                for (i in 1 until size) {
                    val task = loadTask.children[i]
                    if (task !is BinaryFileLoadTask) {
                        break
                    }
                    val data: ByteArray? = task.readBytes()
                    if (data == null) {
                        severe("[${renderer.name}] SpineLoadTask.doInit() Data read failed for: ${skelPaths[i - 1]}")
                        cancel()
                        return@setOnFinishCallbackFun
                    } else if (data.size <= 16) {
                        severe("[${renderer.name}] SpineLoadTask.doInit() Data is too small for: ${skelPaths[i - 1]}")
                        cancel()
                        return@setOnFinishCallbackFun
                    } else {
                        skelData.add(data)
                    }
                }
                val obj = SpineObject(renderer, spineManager, atlasPath, skelPaths.toList(), atlasData, skelData)
                val texture = textureLoadTask.texture
                obj.texture = texture
                this.obj = obj
                if (DebugFlags.enabled) {
                    var result = ""
                    for (item in skelPaths) {
                        result += "$item "
                    }
                }
            }
            // Registering before the load starts lets a later request with the same hash find this
            // task while it runs. Any cancelled holder already in the map is overwritten here.
            synchronized(loadingObjects) { loadingObjects[hash] = this }
            add(loadTask)
            loadTask.start()
        }
    }

    companion object {
        /**
         * Keyed by SpineObject.getHash, with one task per key; a later registration replaces the
         * earlier one.
         */
        internal var loadingObjects = mutableMapOf<UInt, SpineLoadTask>()

        fun remove(ob: SpineObject) {
            ob.renderer.threadController.post {
                synchronized(loadingObjects) { loadingObjects.remove(ob.hash) }
            }
        }
    }
}
