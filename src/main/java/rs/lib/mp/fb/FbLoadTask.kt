/*
 * Reads bytes from the locator on the worker thread, decodes them as UTF-8, and parses one JSON
 * object. It then builds the object named by rootTypeName and stores it in result.
 */
package rs.lib.mp.fb

import atlasdata.AtlasData
import fb.MpFbDisplayObject
import json.JsonUtils
import platform.ResourceLocator
import rs.core.task.ThreadTask
import rs.core.thread.ThreadController

/**
 * Reads a description file on the worker thread into [result], the object of the given root type;
 * finishes on the thread it was started on.
 *
 * Format: UTF-8 JSON text. "FbTextureAtlas" (an [AtlasData]) is
 * `{"regions": [{"name": "a", "x": 0, "y": 0, "width": 16, "height": 16}, ...]}`.
 * "FbDisplayObject" (an [MpFbDisplayObject]) is a node `{"type": "image" | "movieClip" | other,
 * "name", "x", "y", "pivotX", "pivotY", "rotation", "alpha", "keyed": true, "region": {"x", "y",
 * "width", "height"}, "frames": [region, ...], "children": [node, ...]}`, every field optional;
 * scalar fields are read as their text.
 */
class FbLoadTask(private val locator: ResourceLocator, private val rootTypeName: String) : ThreadTask(ThreadController.worker) {
    var result: Any? = null
        private set

    override fun doRun() {
        // A read or parse exception is caught by ThreadTask and becomes the task's "error", which
        // leaves result null.
        val json = JsonUtils.parseObject(locator.readBytes().decodeToString())
        // An unknown type name throws before result is set, so the task ends with that error too.
        result = when (rootTypeName) {
            "FbTextureAtlas" -> AtlasData(json)
            "FbDisplayObject" -> MpFbDisplayObject(json)
            else -> throw IllegalArgumentException("Unknown root type $rootTypeName, $locator")
        }
    }
}
