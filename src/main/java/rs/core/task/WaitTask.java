/*
 * Finishes with done() when the watched task ends, whatever its error or cancel. The listener is
 * one stored instance, so doFinish() can remove it.
 */
package rs.core.task;

import rs.core.event.SignalListener;

/** Finishes when another task has finished. */
public class WaitTask extends Task2 {
    private final Task task;
    private final SignalListener<TaskEvent> listener = event -> done();

    public WaitTask(Task task) {
        this.task = task;
    }

    @Override
    protected void doStart() {
        if (task.isFinished()) done();
        else task.onFinishSignal.add(listener);
    }

    @Override
    protected void doFinish(TaskEvent event) {
        task.onFinishSignal.remove(listener);
    }
}
