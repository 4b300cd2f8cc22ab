/*
 * Runs doRun() as one job posted to the controller's thread, never inside start(). A normal return
 * ends the task in done(), and any Exception ends it in errorFinish().
 */
package rs.core.task;

import rs.core.RsError;
import rs.core.thread.ThreadController;

/**
 * Runs doRun() on the given thread, then finishes on the thread it was started on; doRun() may end
 * it earlier with errorFinish(). An exception from doRun() becomes the task's error.
 */
public abstract class ThreadTask extends Task2 {
    private final ThreadController thread;

    public ThreadTask(ThreadController thread) {
        this.thread = thread;
    }

    public abstract void doRun();

    @Override
    protected void doStart() {
        thread.post(() -> {
            try {
                doRun();
                done();
            } catch (Exception e) {
                // The error keeps the exception's message and the exception itself. An Error is
                // not an Exception, so it is not caught here.
                RsError error = new RsError("error", e.getMessage());
                error.setInternalException(e);
                errorFinish(error);
            }
        });
    }
}
