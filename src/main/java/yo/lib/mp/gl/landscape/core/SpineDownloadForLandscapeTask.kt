/*
 * Downloads the Spine zip into the cache only when the file is missing, then loads the skeletons
 * from it; the result lands in obj when the load finishes.
 */
package yo.lib.mp.gl.landscape.core

import app.gesture.scroll.Landscape
import base.App
import java.io.File
import rs.core.file.FileDownloadTask
import rs.core.task.TaskList
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject

/**
 * Loads a Spine zip of a landscape that is not among the app's assets: downloads [url] into the
 * cache (kept by [version]), then loads [skelPaths] from it; [obj] holds the result.
 */
class SpineDownloadForLandscapeTask(
    private val landscape: Landscape,
    private val atlasPath: String,
    private val skelPaths: Array<String>,
    private val url: String,
    private val version: Int
) : TaskList() {
    var obj: SpineObject? = null
        private set

    override fun doInit() {
        // The URL's file name gets the version: ".../forest.zip" at version 3 is cached as
        // "landscape/forest-3.zip", so a new version is downloaded anew.
        val file = File(App.getInstance().cacheDir, "landscape/${url.substringAfterLast('/').removeSuffix(".zip")}-$version.zip")
        val load = SpineLoadTask(landscape.renderer, landscape.getSpineManagerId(), file.path, atlasPath, skelPaths)
        load.setOnFinishCallbackFun { obj = load.obj }
        if (!file.exists()) add(FileDownloadTask(url, file.path))
        add(load)
    }
}
