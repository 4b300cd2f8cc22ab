/*
 * Races the wrapped task against a timer on this task's controller. Whichever comes first decides
 * the result, and doFinish() removes the timer.
 */
package rs.core.task;

import rs.core.RsError;

/**
 * Runs a task within a time limit in ms: finishes as the task does, or, when the time runs out
 * first, cancels it and finishes with a "timeout" error.
 */
public class TimeoutTask extends Task2 {
    private final long timeoutMs;
    private final Task task;
    /**
     * One stored Runnable, so the instance that is posted is the same one that is removed.
     */
    private final Runnable timeout = this::onTimeout;

    public TimeoutTask(long timeoutMs, Task task) {
        this.timeoutMs = timeoutMs;
        this.task = task;
        setName("TimeoutTask(" + timeoutMs + "ms, " + task + ")");
    }

    @Override
    protected void doStart() {
        // Added before start(), so an end that happens during start() is still caught. After a
        // timeout, the task's end is ignored.
        task.onFinishSignal.add(event -> {
            if (isFinished()) return;
            if (task.isCancelled()) cancel();
            else if (task.getError() != null) errorFinish(task.getError());
            else done();
        });
        // Without a controller no timer is set. Example: with a limit of 5000, a task done at 3000
        // ms gives done(); a task still running at 5000 gives the timeout error.
        if (getThreadController() != null) getThreadController().postDelayed(timeout, timeoutMs);
        task.start();
    }

    private void onTimeout() {
        if (isFinished()) return;
        errorFinish(new RsError("timeout", "Timeout after " + timeoutMs + " ms"));
        if (task.isRunning()) task.cancel();
    }

    @Override
    protected void doFinish(TaskEvent event) {
        if (getThreadController() != null) getThreadController().cancel(timeout);
    }

    @Override
    protected void doCancel() {
        if (task.isRunning()) task.cancel();
    }
}
