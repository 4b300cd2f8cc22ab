/*
 * Finishes when the app model's load finishes: at once if the load is already over, otherwise when
 * its finish signal fires. finishWith acts only while the task is running, so a task that was
 * cancelled or has already finished ignores a late load. The window-started flag is only recorded
 * here.
 */
package app.window

import rs.core.task.Task2
import rs.core.task.TaskEvent
import yo.lib.mp.model.YoModel

/**
 * What a window loads before it shows its content: the app's model. It finishes once the model is
 * loaded, with the model's error if the load failed. [onWindowStart] and [onWindowStop] tell it
 * whether the window is shown; it is loaded either way.
 */
class PreloadTask : Task2() {
    var isWindowStarted = false
        private set

    override fun doStart() {
        val load = YoModel.loadTask
        // A failed load passes its error on as this task's error.
        if (load.isFinished) finishWith(load.error) else load.onFinishSignal.add { _: TaskEvent -> finishWith(load.error) }
    }

    private fun finishWith(error: rs.core.RsError?) {
        // A signal that fires after this task was cancelled or finished is ignored.
        if (!isRunning) return
        if (error != null) errorFinish(error) else done()
    }

    fun onWindowStart() {
        isWindowStarted = true
    }

    fun onWindowStop() {
        isWindowStarted = false
    }
}
