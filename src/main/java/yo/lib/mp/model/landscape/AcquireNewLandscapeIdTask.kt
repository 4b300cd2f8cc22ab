/*
 * Leaves the work to subclasses, which set the two results when they run.
 */
package yo.lib.mp.model.landscape

import rs.core.task.ThreadTask
import rs.core.thread.ThreadController

/**
 * Makes the folder of a new landscape the user authors, on the worker: [landscapeName] is its
 * name, [id] its path or URI, null when it could not be made.
 */
abstract class AcquireNewLandscapeIdTask : ThreadTask(ThreadController.worker) {
    var landscapeName: String? = null
    var id: String? = null
}
