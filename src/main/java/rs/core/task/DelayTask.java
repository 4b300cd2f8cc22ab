/*
 * Posts one finish runnable to the starting thread's controller after delayMs, and removes that
 * same runnable on cancel.
 */
package rs.core.task;

/** Finishes after a delay in ms, on the thread it was started on. */
public class DelayTask extends Task2 {
    private final long delayMs;
    /**
     * Kept as one instance so that cancel removes exactly what was posted.
     */
    private final Runnable finish = this::done;

    public DelayTask(long delayMs) {
        this.delayMs = delayMs;
    }

    @Override
    protected void doStart() {
        if (getThreadController() == null) throw new IllegalStateException("DelayTask needs a thread with a looper");
        getThreadController().postDelayed(finish, delayMs);
    }

    @Override
    protected void doCancel() {
        if (getThreadController() != null) getThreadController().cancel(finish);
    }
}
