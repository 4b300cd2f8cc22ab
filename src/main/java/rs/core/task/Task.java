/*
 * Task state lives in flags that other threads may read. started is set by start(). finishing is
 * set by the first of done(), errorFinish() or cancel(). finished is set once the finish steps
 * have actually run. dispose() cancels a running task before doDispose(), and runs only once.
 */
package rs.core.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import rs.core.RsError;
import rs.core.event.Event;
import rs.core.event.Signal;
import rs.core.thread.ThreadController;

/**
 * A unit of work with a life: start() runs doInit() and doStart(); the work ends with done(),
 * errorFinish() or cancel(). A task finishes on the thread it was started on: doFinish(), the
 * finish callback, onFinishSignal and doAfterFinish() run there, in that order.
 */
public class Task {
    public interface OnFinishListener {
        void onFinish(TaskEvent event);
    }

    public final Signal<TaskEvent> onFinishSignal = new Signal<>();
    /**
     * Dispatched first, and only when the task ends with an error.
     */
    public final Signal<Event> onErrorSignal = new Signal<>();
    public final Signal<TaskEvent> onBeforeRetrySignal = new Signal<>();
    /**
     * A single slot, which setOnFinishCallbackFun replaces.
     */
    public OnFinishListener onFinishCallback;

    private String name;
    private ThreadController threadController;
    private volatile boolean started;
    /**
     * Set under a lock by the first finish, so any later done, errorFinish or cancel does nothing.
     */
    private volatile boolean finishing;
    private volatile boolean finished;
    private volatile boolean cancelled;
    private boolean disposed;
    private volatile RsError error;
    private boolean userCanRetryAfterError;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasName() {
        return name != null;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Stays true between finish() and the posted finish steps, until finished is set.
     */
    public boolean isRunning() {
        return started && !finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * A task that was cancelled or ended with an error is finished but not successful.
     */
    public boolean isSuccess() {
        return finished && !cancelled && error == null;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public RsError getError() {
        return error;
    }

    public void setUserCanRetryAfterError(boolean value) {
        userCanRetryAfterError = value;
    }

    public boolean getUserCanRetryAfterError() {
        return userCanRetryAfterError;
    }

    public void setOnFinishCallbackFun(Function1<? super TaskEvent, Unit> callback) {
        onFinishCallback = callback::invoke;
    }

    public void start() {
        if (started) return;
        started = true;
        // When this is null, or when finish() is called on this thread, the finish steps run
        // synchronously in the caller.
        threadController = ThreadController.current();
        doInit();
        // If doInit already finished the task, doStart is skipped.
        if (!finishing) doStart();
    }

    public void done() {
        finish(null);
    }

    public void errorFinish(RsError error) {
        finish(error);
    }

    /** The same as errorFinish(), which may be called from any thread. */
    public void errorFinishThreadSafe(RsError error) {
        errorFinish(error);
    }

    public void cancel() {
        if (finishing) return;
        // Set before doCancel, so subclasses and listeners see the cancellation.
        cancelled = true;
        doCancel();
        // Finishes with no error, since cancel returns early once any finish has begun.
        finish(null);
    }

    public void dispose() {
        if (disposed) return;
        // A running task is cancelled first, so its finish listeners still run.
        if (isRunning()) cancel();
        disposed = true;
        doDispose();
    }

    private void finish(RsError e) {
        synchronized (this) {
            if (finishing) return;
            finishing = true;
        }
        // Stored before any post, so getError on this thread sees it at once.
        if (e != null) error = e;
        ThreadController thread = threadController;
        if (thread != null && !thread.isCurrent()) thread.post(this::finishHere);
        else finishHere();
    }

    private void finishHere() {
        // Set before any listener runs, so listeners see isFinished as true.
        finished = true;
        TaskEvent event = new TaskEvent(this);
        if (error != null) onErrorSignal.dispatch(event);
        doFinish(event);
        if (onFinishCallback != null) onFinishCallback.onFinish(event);
        onFinishSignal.dispatch(event);
        doAfterFinish();
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doFinish(TaskEvent event) {
    }

    protected void doAfterFinish() {
    }

    protected void doCancel() {
    }

    protected void doRetry(boolean isRepeat) {
    }

    protected void doDispose() {
    }

    @Override
    public String toString() {
        return name != null ? name : super.toString();
    }
}
