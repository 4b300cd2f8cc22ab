/*
 * Always selects the location first, then resolves the landscape to show and compares it with the
 * one in the holder. If they match, the task finishes at once. Otherwise an OpenLandscapeTask is
 * started, and its outcome is passed on as an error, a cancel or a success. Cancelling this task
 * cancels the open in progress.
 */
package app.window

import app.gesture.scroll.LandscapeHolder
import app.gesture.scroll.OpenLandscapeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel

/**
 * Selects the location [locationId] in the window's [location] and opens the landscape shown
 * there (the one bound to it, else the selected one) in [holder], unless it is open already; a
 * failed open is the task's error.
 */
class SelectLocationTask(
    private val location: WindowLocation,
    private val holder: LandscapeHolder,
    val locationId: String,
) : Task2() {
    private var openTask: OpenLandscapeTask? = null

    override fun doStart() {
        location.select(locationId)
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.resolveLandscapeId(landscapeManager.findLandscapeIdForLocationId(locationId))
        // The landscape is already open, so there is nothing to load and the task is done right
        // away.
        if (holder.landscape.info.id == landscapeId) {
            done()
            return
        }
        val task = OpenLandscapeTask(holder, landscapeId)
        openTask = task
        task.onFinishSignal.add { _: TaskEvent ->
            when {
                // If this task was already cancelled, the open's outcome is ignored.
                !isRunning -> {}
                // The error is checked before cancel, so a failed open reports its error.
                task.error != null -> errorFinish(task.error)
                task.isCancelled -> cancel()
                else -> done()
            }
        }
        task.start()
    }

    override fun doCancel() {
        // Null when the landscape was already open, in which case there is nothing to cancel.
        openTask?.cancel()
    }
}
