package rs.core.task;

/** A task that runs until somebody calls done(). */
public class ManualTask extends Task2 {
}
