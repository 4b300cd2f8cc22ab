/*
 * Adds a protected finish() that calls done(), and a static isFinished helper. Its three listener
 * interfaces are only new names for Task.OnFinishListener, so any of them fits onFinishCallback.
 */
package rs.core.task;

/** The task that the app's own tasks extend; see {@link Task}. */
public class Task2 extends Task {
    public interface Callback extends Task.OnFinishListener {
    }

    public interface Listener extends Task.OnFinishListener {
    }

    public interface OnFinishListener extends Task.OnFinishListener {
    }

    /** Ends the task with success. */
    protected void finish() {
        done();
    }

    public static boolean isFinished(Task task) {
        return task.isFinished();
    }
}
