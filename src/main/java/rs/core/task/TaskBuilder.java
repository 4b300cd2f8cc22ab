/*
 * Supplies a Task2 only when called, so that ThreadedTask can build it on its target thread.
 */
package rs.core.task;

/** Makes a task, on the thread that is to run it. */
public interface TaskBuilder {
    Task2 build();
}
