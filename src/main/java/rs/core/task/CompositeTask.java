/*
 * Keeps children in a list and hears each one through a single shared listener. Every finish
 * rechecks whether all children are finished, and done() follows when they are. An error cancels
 * the children still running, then ends this task with that error. A cancelled child cancels this
 * task and, through doCancel, its siblings.
 */
package rs.core.task;

import java.util.ArrayList;
import java.util.List;

import rs.core.event.SignalListener;

/**
 * Runs its children together and finishes when all have finished: with the error of the first
 * child that fails, cancelled when a child is cancelled. A child added while the task runs is
 * started at once. Without children the task finishes on its thread's next turn, so children
 * added from work posted there in doInit() still count.
 */
public class CompositeTask extends Task2 {
    private final ArrayList<Task> children = new ArrayList<>();
    /**
     * A single instance, so remove can take off exactly the listener that add put on.
     */
    private final SignalListener<TaskEvent> childListener = event -> onChildFinish(event.getTask());

    public List<Task> getChildren() {
        return children;
    }

    public void add(Task task) {
        children.add(task);
        // The child is listened to before it may start, so a child that finishes within start() is
        // still heard.
        task.onFinishSignal.add(childListener);
        if (isRunning()) onChildAdded(task);
    }

    /** The flag and the mode are accepted for callers that name them; children run as this task runs them. */
    public void add(Task task, boolean flag, String mode) {
        add(task);
    }

    public void remove(Task task) {
        if (!children.remove(task)) return;
        task.onFinishSignal.remove(childListener);
        // Removing the last unfinished child can finish this task.
        if (isRunning()) checkFinish();
    }

    protected void onChildAdded(Task task) {
        task.start();
    }

    @Override
    protected void doStart() {
        if (children.isEmpty()) {
            post(this::checkFinish);
            return;
        }
        // Iterates a copy, since a child's listener may add or remove children while it starts.
        for (Task child : new ArrayList<>(children)) {
            // A child that failed within start() may already have ended this task.
            if (!isRunning()) return;
            child.start();
        }
        // Covers the case where every child finished within its own start().
        checkFinish();
    }

    protected void post(Runnable action) {
        if (getThreadController() != null) getThreadController().post(action);
        else action.run();
    }

    protected void onChildFinish(Task child) {
        // Finishes that arrive after this task ended, such as those of cancelled siblings, are
        // ignored.
        if (!isRunning()) return;
        if (child.getError() != null) {
            // errorFinish does not call doCancel, so the siblings are cancelled here.
            cancelChildren();
            errorFinish(child.getError());
        } else if (child.isCancelled()) {
            cancel();
        } else {
            checkFinish();
        }
    }

    private void checkFinish() {
        if (!isRunning()) return;
        for (Task child : children) {
            if (!child.isFinished()) return;
        }
        done();
    }

    private void cancelChildren() {
        for (Task child : new ArrayList<>(children)) {
            if (child.isRunning()) child.cancel();
        }
    }

    @Override
    protected void doCancel() {
        cancelChildren();
    }

    @Override
    protected void doDispose() {
        for (Task child : new ArrayList<>(children)) child.dispose();
    }
}
