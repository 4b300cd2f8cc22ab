/*
 * Loads a texture atlas as a composite task. doInit builds an inner task that loads a png bitmap
 * and a binary atlas description, either from a path with an optional dpi folder or from two
 * resource locators. When the inner task finishes, a GlTask is added to this task and the atlas is
 * built on the renderer thread before that GlTask is marked done. Callers read the result through
 * getAtlas, requireAtlas or requestAtlas. Disposing releases the atlas texture and cancels loads
 * that have not finished.
 */
package rs.lib.mp.pixi

import gl.MutableTextureParams
import platform.PathResourceLocator
import platform.ResourceLocator
import rs.core.p
import rs.core.task.CompositeTask
import rs.core.task.GlTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.fb.FbLoadTask
import rs.lib.mp.fb.FbLoadTaskFactory
import rs.lib.mp.fb.MpFbTextureAtlas

/**
 * Loads a texture atlas from a png texture and a binary atlas description.
 */
open class TextureAtlasLoadTask : CompositeTask {
    companion object {}

    /**
     * Path form: the png and bin file names are derived from the path in doInit, and addYieldTask
     * is handed to the texture load task.
     */
    constructor(renderer: Renderer, path: String, addYieldTask: Int) {
        this.renderer = renderer
        name = "TextureAtlasLoadTask, path=$path"
        this.addYieldTask = addYieldTask
        setPath(path)
    }

    /**
     * Locator form: no path is set, so doInit loads from these locators, and dpiId must stay -1 or
     * checkNotNull in doInit throws.
     */
    constructor(renderer: Renderer, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator, addYieldTask: Int) {
        this.renderer = renderer
        this.pngResourceLocator = pngResourceLocator
        this.binResourceLocator = binResourceLocator
        this.addYieldTask = addYieldTask
    }

    private var addYieldTask = 1
    /**
     * The value -1 leaves the path unchanged; any other value indexes Dpi.getFolderNames() to
     * insert a folder into the path in doInit.
     */
    var dpiId = -1
    var scale = 1f
    var minHeight = -1
    private var format = "png"
    private var uiTexture = false
    private lateinit var renderer: Renderer
    private var atlasPath: String? = null
    private var pngFilePath: String? = null
    private var pngResourceLocator: ResourceLocator? = null
    private var binResourceLocator: ResourceLocator? = null
    private var targetTexture: Texture? = null
    private var textureParams: MutableTextureParams? = null
    private lateinit var mainTask: CompositeTask
    private var atlas: TextureAtlas? = null
    private lateinit var textureTask: TextureLoadTask
    private lateinit var binLoadTask: FbLoadTask
    private val onMainTaskFinish = object : Task.OnFinishListener {

        override fun onFinish(event: TaskEvent) {
            val task = this@TextureAtlasLoadTask
            val mainTask = task.mainTask
            // On cancel or error no GlTask is added and no atlas is built, so getAtlas stays null.
            if (mainTask.isCancelled) return
            if (mainTask.error != null) {
                val error = mainTask.error
                val path = task.getPath()
                p("TextureAtlasLoadTask error=$error, path=$path")
                return
            }
            val loadDataTask = GlTask()
            loadDataTask.name = "TextureAtlasLoadTask, glTask"
            task.add(loadDataTask)
            // the atlas is built on the renderer thread
            task.renderer.threadController.post {
                // If this task was cancelled or disposed before the posted block runs, the atlas
                // is not built and done is never called.
                if (task.isCancelled) return@post
                if (task.isDisposed) return@post
                task.atlas = task.buildAtlas(task.binLoadTask.result as MpFbTextureAtlas)
                loadDataTask.done()
            }
        }
    }


    private fun buildAtlas(fbAtlas: MpFbTextureAtlas): TextureAtlas {
        val t = this.textureTask
        val r = t.getTexture()
        r.setDpiId(this.dpiId)
        r.setScale(this.scale)
        r.setSourcePath(this.atlasPath)
        val ait = this.textureParams
        // Flags come from the texture params, or are 0 when none were set.
        return createAtlas(r, fbAtlas, ait?.flags ?: 0)
    }


    fun interface AtlasCallback {
        fun onAtlas(atlas: TextureAtlas?)
    }


    /**
     * Never waits. After success it returns the stored atlas. Before that, it builds the atlas on
     * the calling thread if both loads have already succeeded, and otherwise reports null. The
     * callback is always called synchronously.
     */
    private fun resolveAtlas(callback: AtlasCallback) {
        if (isSuccess) {
            callback.onAtlas(this.atlas)
            return
        }
        val di: FbLoadTask = binLoadTask
        if (!di.isSuccess) {
            callback.onAtlas(null)
            return
        }
        val geometryIo: TextureLoadTask = textureTask
        if (!geometryIo.isSuccess) {
            callback.onAtlas(null)
            return
        }
        val fbAtlas = this.binLoadTask.result as MpFbTextureAtlas
        this.atlas = buildAtlas(fbAtlas)
        remove(binLoadTask)
        callback.onAtlas(this.atlas)
    }


    /**
     * Subclasses override this to return their own atlas type; UiTextureAtlasLoadTask returns a
     * UiAtlas.
     */
    protected open fun createAtlas(texture: Texture, structure: MpFbTextureAtlas, flags: Int): TextureAtlas {
        return TextureAtlas(texture, structure, flags)
    }


    fun getAtlas(): TextureAtlas? {
        return this.atlas
    }


    fun requestAtlas(callback: AtlasCallback) {
        resolveAtlas(callback)
    }


    /**
     * @return atlas, throws if it is not loaded
     */
    fun requireAtlas(): TextureAtlas = checkNotNull(this.atlas)


    fun setPath(path: String) {
        this.atlasPath = path
        name = "TextureAtlasLoadTask, path=$path"
    }


    fun setUiTexture(value: Boolean) {

        uiTexture = value
    }


    fun getPath(): String? {
        return atlasPath
    }


    override fun doDispose() {
        // The atlas texture is released only after success, while the texture task's texture is
        // disposed in any case once that task exists.
        if (isSuccess) {
            val o = this.atlas
            if (o != null) {
                o.releaseTexture()
            }
        }
        // The isInitialized checks cover doInit returning before it created the loads, for example
        // with neither a path nor a png locator, or with a disposed renderer.
        if (this::textureTask.isInitialized) {
            val t = this.textureTask
            if (!t.isFinished) t.cancel()
            t.getTexture().dispose()
        }

        if (this::binLoadTask.isInitialized) {
            val di: FbLoadTask = this.binLoadTask
            if (!di.isFinished) di.cancel()
        }
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (PixiConfig.debug) {
            p("TextureAtlasLoadTask.doFinish(), path=" + this.atlasPath + ", name=" + this.name)
        }
    }


    override fun doInit() {
        pngFilePath = null
        var path = atlasPath
        val pngResourceId = this.pngResourceLocator
        // With neither a path nor a png locator nothing is loaded and mainTask is never created.
        if (path == null && pngResourceId == null) return
        val renderer = this.renderer
        if (renderer.isDisposed) {
            cancel()
            return
        }
        mainTask = CompositeTask()
        mainTask.name = "TextureAtlasLoadTask.mainTask"
        var flavor: String? = null
        // Inserts the dpi folder after a leading segment: with path "ui/atlas" the result is "ui/"
        // + Dpi.getFolderNames()[dpiId] + "/atlas", while a path without a slash just gets the
        // folder prepended.
        if (dpiId != -1) {
            path = checkNotNull(path)
            val delim = "/"
            var slashIndex = path.indexOf(delim)
            if (slashIndex != -1) {
                flavor = path.substring(0, slashIndex)
                path = path.substring(slashIndex + 1)
            }
            path = Dpi.getFolderNames()[dpiId] + delim + path
            if (flavor != null) {
                path = flavor + delim + path
            }
        }
        if (path != null) {
            // format is "png", so the png file is the path plus ".png", and the description is the
            // path plus ".bin".
            if ("png" == format) {
                pngFilePath = path + ".png"
            }

            val pngPath = this.pngFilePath
            if (pngPath != null) {
                val loadTextureTask = TextureLoadTaskFactory.createBitmapLoadTask(renderer, PathResourceLocator(pngPath))
                loadTextureTask.setAddYieldTask(addYieldTask)
                loadTextureTask.setMinHeight(minHeight)
                loadTextureTask.setTargetTexture(targetTexture)
                loadTextureTask.setTextureParams(textureParams)

                textureTask = loadTextureTask
                mainTask.add(loadTextureTask)
            }
            val binPath = path + ".bin"
            val loadDataTask = FbLoadTaskFactory.create(PathResourceLocator(binPath), "FbTextureAtlas")

            mainTask.add(loadDataTask)
            binLoadTask = loadDataTask
        } else if (pngResourceId != null) {
            name = "TextureAtlasLoadTask, pngResourceId=$pngResourceId"

            val loadTextureTask = TextureLoadTaskFactory.createBitmapLoadTask(renderer, pngResourceId)
            loadTextureTask.setAddYieldTask(addYieldTask)
            loadTextureTask.setMinHeight(minHeight)
            loadTextureTask.setTargetTexture(targetTexture)
            loadTextureTask.setTextureParams(textureParams)
            loadTextureTask.setUiTexture(uiTexture)

            textureTask = loadTextureTask
            mainTask.add(loadTextureTask)
            val loadDataTask = FbLoadTaskFactory.create(checkNotNull(binResourceLocator), "FbTextureAtlas")

            mainTask.add(loadDataTask)
            binLoadTask = loadDataTask
        }

        // The inner task's finish triggers onMainTaskFinish, which schedules the atlas build.
        mainTask.onFinishCallback = onMainTaskFinish
        add(mainTask)
    }

    /** The callback of [requestAtlas] that names its method onComplete. */
    fun interface TextureAtlasCallback {
        fun onComplete(atlas: TextureAtlas?)
    }

    /**
     * Adapts the onComplete callback to the same synchronous lookup as the AtlasCallback overload.
     */
    fun requestAtlas(callback: TextureAtlasCallback) = resolveAtlas { callback.onComplete(it) }

    /** [dpiId] under the name the horse part gives it. */
    var dpiIndex: Int
        get() = dpiId
        set(value) {
            dpiId = value
        }
}
