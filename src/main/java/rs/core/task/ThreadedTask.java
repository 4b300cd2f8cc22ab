/*
 * Posts a job to the given thread that builds the inner task there, starts it, and then ends this
 * task the way the inner one ended: cancelled, with an error, or done.
 */
package rs.core.task;

import rs.core.thread.ThreadController;

/**
 * Builds a task on another thread and runs it there; finishes, on the thread it was started on,
 * as that task finished.
 */
public class ThreadedTask extends Task2 {
    private final ThreadController thread;
    private final TaskBuilder builder;
    private Task2 task;

    public ThreadedTask(ThreadController thread, TaskBuilder builder) {
        this.thread = thread;
        this.builder = builder;
    }

    @Override
    protected void doStart() {
        thread.post(() -> {
            // If this task has already finished, as when it was cancelled before this job ran,
            // nothing is built.
            if (isFinished()) return;
            task = builder.build();
            task.onFinishCallback = event -> {
                if (task.isCancelled()) cancel();
                else if (task.getError() != null) errorFinish(task.getError());
                else done();
            };
            task.start();
        });
    }

    @Override
    protected void doCancel() {
        // Reads the field once. Before the inner task is built nothing is posted; after that, its
        // cancel runs on its own thread.
        Task2 task = this.task;
        if (task != null) thread.post(task::cancel);
    }
}
