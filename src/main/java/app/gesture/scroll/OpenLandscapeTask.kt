/*
 * Runs as a chain of steps, each started through run, which moves on only when the step before
 * succeeds. First a worker thread reads the manifest, then create builds the landscape, inits it
 * and starts its load task, and last the holder shows it. An error or a cancel in any step ends
 * this task the same way. step holds the running step so cancel can reach it. landscape holds the
 * landscape only while nothing owns it yet, so that doFinish can dispose it.
 */
package app.gesture.scroll

import json.JsonUtils
import java.io.FileNotFoundException
import platform.PathResourceLocator
import rs.core.RsError
import rs.core.task.Task
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.ThreadTask
import rs.core.thread.ThreadController
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

/**
 * Opens the landscape [landscapeId] into [holder]: reads its manifest (manifest.json in its
 * folder, when it has one) on the worker, makes the landscape (its class from [Landscapes]),
 * inits and loads it, and shows it in the holder. An id whose class is not built ends the task
 * with an error; a failed or cancelled open disposes the landscape it made.
 */
class OpenLandscapeTask(private val holder: LandscapeHolder, val landscapeId: String) : Task2() {
    /**
     * Set from init until the holder takes the landscape; whatever it still holds when the task
     * finishes is disposed.
     */
    private var landscape: Landscape? = null
    private var step: Task? = null

    override fun doStart() {
        val info = LandscapeInfo(landscapeId)
        val read = object : ThreadTask(ThreadController.worker) {
            override fun doRun() {
                // Runs on the worker thread; only the manifest is set here, and info is used again
                // only after this step ends.
                info.manifest = readManifest("${info.dirPath}/manifest.json")
            }
        }
        run(read) { create(info) }
    }

    private fun readManifest(path: String): LandscapeManifest {
        val bytes = try {
            PathResourceLocator(path).readBytes()
        } catch (e: FileNotFoundException) {
            // A landscape without a manifest gets an empty one rather than an error; other
            // exceptions are not caught here.
            return LandscapeManifest()
        }
        // Kotlin's String(bytes) decodes as UTF-8.
        return LandscapeManifest(JsonUtils.parseObject(String(bytes)))
    }

    private fun create(info: LandscapeInfo) {
        val landscape = try {
            Landscapes.create(landscapeId)
        } catch (e: ReflectiveOperationException) {
            // The task ends here before any landscape exists, so doFinish has nothing to dispose.
            errorFinish(RsError("landscape", "Can't make landscape $landscapeId").apply { internalException = e })
            return
        }
        this.landscape = landscape
        // A new context from the holder, so the landscape gets the holder's sound manager, moment
        // controller and weather as they are now.
        landscape.init(info, holder.createContext())
        run(landscape.createLoadTask()) {
            // Cleared before open and done, so doFinish does not dispose the landscape the holder
            // now shows.
            this.landscape = null
            holder.open(landscape)
            done()
        }
    }

    /** Starts [task], and when it succeeds, goes on with [next]. */
    private fun run(task: Task, next: () -> Unit) {
        step = task
        task.onFinishSignal.add { _: TaskEvent ->
            when {
                // A step that ends after this task has already finished or been cancelled is
                // ignored, so the task never finishes twice.
                !isRunning || isCancelled -> {}
                task.error != null -> errorFinish(task.error)
                task.isCancelled -> cancel()
                else -> next()
            }
        }
        task.start()
    }

    override fun doCancel() {
        // Only the running step is cancelled; its finish handler then does nothing, because this
        // task is already cancelled.
        step?.cancel()
    }

    override fun doFinish(event: TaskEvent) {
        landscape?.dispose()
        landscape = null
    }
}
