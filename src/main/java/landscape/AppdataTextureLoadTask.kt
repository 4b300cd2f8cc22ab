/*
 * Downloads an image from a server path and turns it into a texture. startLoading builds a
 * TaskList whose first child is a worker-thread TaskList that runs the optional FileManager init
 * task and then the download. The download callback stores the local file path. When that threaded
 * task succeeds, a bitmap texture load task for the stored path is appended to the same list. On a
 * successful decode the texture gets a factory that repeats the whole download-and-load, and any
 * list error that is not a cancellation finishes this task with that error.
 */
package landscape

import rs.core.file.FileDownloadTask
import rs.core.file.FileManager
import rs.core.log
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import rs.core.task.TaskList
import rs.core.task.ThreadedTask
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.TextureTaskFactory
import threading.getWorkerThread
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

/**
 * Loads texture defined by server path. It is downloaded from server first.
 */
class AppdataTextureLoadTask(
    private val renderer: Renderer,
    private val serverPath: String,
    private val downloadTimestamp: Long
) : TextureLoadTask() {

    /**
     * Set by storeResultPath only when the download finished without error or cancel, and read by
     * addTextureLoadTask, which runs after the threaded task has succeeded.
     */
    private lateinit var bitmapPath: String

    /**
     * The running list for the current attempt; it is null before the first start, after the list
     * finishes and after doCancel, and addTextureLoadTask throws if it is null.
     */
    private var loadTask: TaskList? = null


    init {
        // A retry goes through doRetry, which builds a fresh list and a fresh download task.
        setUserCanRetryAfterError(true)
    }

    private fun addTextureLoadTask() {
        val task = TextureTaskFactory.createBitmapTextureLoadTask(renderer, bitmapPath, texture)
        // The decode uses the same flags as this task, and TextureCopyFactory forwards them again
        // for later copies.
        task.setFlags(getFlags())
        task.setOnFinishCallbackFun { onTextureLoaded(it) }
        // Appending to the running list keeps it unfinished until the decode is done, so its
        // finish callback also sees decode errors.
        checkNotNull(loadTask).add(task)
    }

    private fun onTextureLoaded(e: TaskEvent) {
        val task = e.getTask() as MpBitmapTextureLoadTask
        log("task.isSuccess=${task.isSuccess()}, task.error=${task.getError()}")
        if (task.isSuccess()) {
            val texture = task.requireTexture()
            // Later reloads of this texture rerun the download with the same server path,
            // timestamp and flags and start out holding this texture.
            texture.setLoadTaskFactory(TextureCopyFactory(texture, renderer, serverPath, downloadTimestamp, getFlags()))
            this.texture = texture
        }
    }

    private fun storeResultPath(task: FileDownloadTask) {
        bitmapPath = checkNotNull(task.getResultFile()).getPath()
    }

    private fun createDownloadTask(): FileDownloadTask {
        val task = AppdataFileDownloadTask(serverPath, downloadTimestamp)
        task.onFinishCallback = DownloadFinishCallback(task, this)

        return task
    }

    private fun startLoading() {
        val loadTask = TaskList()
        this.loadTask = loadTask
        loadTask.setName("AppdataTextureDownloadTask.loadTask")
        loadTask.onFinishCallback = Task2.Callback {
            // Cleared before the error check, so a later doCancel finds nothing to cancel.
            this.loadTask = null
            val error = loadTask.getError()
            log("loadTask.error=${loadTask.getError()}, serverPath=$serverPath, isCancelled=${loadTask.isCancelled()}")
            // A cancelled list is not reported as an error, even when it carries one.
            if (!loadTask.isCancelled() && error != null) {
                errorFinish(error)
            }
        }

        val mainTask = ThreadedTask(getWorkerThread(), object : TaskBuilder {
            override fun build(): Task2 {
                val mainTask = TaskList()
                mainTask.setName("AppdataTextureDownloadTask.c")

                FileManager.createInitTask()?.let { mainTask.add(it, false, "successive") }

                mainTask.add(createDownloadTask(), false, "successive")
                return mainTask
            }
        })
        // Runs when the threaded download finishes, and adds the decode step only if that finish
        // was a success.
        mainTask.onFinishCallback = MainTaskFinishCallback(mainTask, this)
        loadTask.add(mainTask)

        add(loadTask)
        loadTask.start()
    }

    override fun doCancel() {
        // Only a running list is cancelled, but the reference is always dropped.
        loadTask?.let {
            if (it.isRunning()) {
                it.cancel()
            }
            this.loadTask = null
        }
    }

    override fun doInit() {
        startLoading()
    }

    override fun doRetry(isRepeat: Boolean) {
        // isRepeat is not read, so every retry starts over from the download.
        startLoading()
    }

    class DownloadFinishCallback(private val task: AppdataFileDownloadTask,
                                 private val outer: AppdataTextureLoadTask): Task2.Callback {

        override fun onFinish(event: TaskEvent) {
            // A cancelled or failed download leaves bitmapPath unchanged.
            if (task.isCancelled() || task.getError() != null) {
                return
            }
            outer.storeResultPath(task)
        }
    }

    class MainTaskFinishCallback(private val task: ThreadedTask,
                                 private val outer: AppdataTextureLoadTask): Task2.Callback {
        override fun onFinish(event: TaskEvent) {
            log("mainTask.onFinishCallback(), mainTask.isSuccess=${task.isSuccess()}, mainTask.isCancelled=${task.isCancelled()}")
            // A failed or cancelled download adds no decode task, and the list's own finish
            // callback handles the outcome.
            if (!task.isSuccess()) {
                return
            }

            outer.addTextureLoadTask()
        }
    }

    /**
     * Recreates the load task for an already loaded texture.
     */
    class TextureCopyFactory(
        private val texture: Texture,
        private var renderer: Renderer,
        private val serverPath: String,
        private val timestamp: Long,
        private val layer: Int) : TextureLoadTask.Factory() {
        /**
         * Builds a new download-and-load task that starts out holding the given texture and uses
         * layer as its flags.
         */
        override fun create(): TextureLoadTask {
            val result = AppdataTextureLoadTask(renderer, serverPath, timestamp)
            result.texture = texture
            result.setFlags(layer)
            return result
        }
    }
}
