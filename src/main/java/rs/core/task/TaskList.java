/*
 * Keeps one current child: next() scans the children from the first, skips finished ones, starts
 * the first unfinished one, and calls done() when none is left.
 */
package rs.core.task;

/**
 * Runs its children one after another, in the order they were added, children added while it
 * runs included; a child already started elsewhere is waited for. It ends with the error of the
 * first child that fails.
 */
public class TaskList extends CompositeTask {
    private Task current;

    @Override
    protected void onChildAdded(Task task) {
        if (current == null) next();
    }

    @Override
    protected void doStart() {
        // An empty list posts next() rather than finishing inside start().
        if (getChildren().isEmpty()) post(this::next);
        else next();
    }

    @Override
    protected void onChildFinish(Task child) {
        if (!isRunning()) return;
        // An error or cancel from any child ends the list, but only a success of the current child
        // moves it on.
        if (child.getError() != null) errorFinish(child.getError());
        else if (child.isCancelled()) cancel();
        else if (child == current) next();
    }

    private void next() {
        if (!isRunning()) return;
        current = null;
        for (Task child : getChildren()) {
            if (child.isFinished() && child.getError() != null) {
                errorFinish(child.getError());
                return;
            }
            if (child.isFinished()) continue;
            current = child;
            child.start();
            return;
        }
        done();
    }
}
