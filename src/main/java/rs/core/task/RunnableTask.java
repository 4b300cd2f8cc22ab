/*
 * Only passes its ThreadController on to ThreadTask; subclasses supply the work.
 */
package rs.core.task;

import rs.core.thread.ThreadController;

/** A {@link ThreadTask} whose work is written in place. */
public abstract class RunnableTask extends ThreadTask {
    public RunnableTask(ThreadController thread) {
        super(thread);
    }
}
