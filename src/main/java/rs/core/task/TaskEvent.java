/*
 * An event of type "finish" that carries the task which finished, read back through getTask().
 */
package rs.core.task;

import rs.core.event.Event;

/** Tells that a task finished. */
public class TaskEvent extends Event {
    private final Task task;

    public TaskEvent(Task task) {
        super("finish");
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
