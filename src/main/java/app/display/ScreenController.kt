/*
 * Keeps a list of unfinished watched tasks, each removed by its own finish signal, so isBusy holds
 * while any one runs. refresh and showMenu only dispatch on their signals.
 */
package app.display

import app.ui.ScreenView
import rs.core.log
import rs.core.task.Task

/** Runs the [screen] over the landscape and shows the progress of the tasks it watches. */
class ScreenController {
    val screen = ScreenView()

    /** The tasks watched that have not finished. */
    val tasks = ArrayList<Task>()

    /** Watches [task], started by its caller, until it finishes. */
    fun watchTask(task: Task, isUserAction: Boolean) {
        // A finished task is not added, so isBusy never waits on it.
        if (task.isFinished) return
        tasks.add(task)
        task.onFinishSignal.add { _ ->
            tasks.remove(task)
            if (task.error != null) log("ScreenController, task failed: ${task.error}")
        }
    }

    /** Asked to refresh the weather shown. */
    val onRefresh = rs.core.event.Signal<Any?>()

    /** Asked to show the menu, with the zoom level of the HUD. */
    val onShowMenu = rs.core.event.Signal<Int>()

    fun refresh() = onRefresh.dispatch(null)

    fun showMenu(zoomLevel: Int) = onShowMenu.dispatch(zoomLevel)

    /** Whether a task watched is still running. */
    fun isBusy(): Boolean = tasks.isNotEmpty()
}
